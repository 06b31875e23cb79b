// Stand-in for Flutter's method channel (Flutter is a host program, not served here).
// Calls from the Dart side reach the handler set with setMethodCallHandler; invokeMethod sends to the Dart side.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(name, method, arguments);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The result of a call, handed back to the Dart side. */
    public interface Result {
        /**
         * Flutter's Result also has error and notImplemented.
         */
        void success(Object result);
    }
}
