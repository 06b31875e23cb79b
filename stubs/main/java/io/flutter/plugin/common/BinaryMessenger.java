// Stand-in for Flutter's binary messenger (Flutter is a host program, not served here).
// It hands a Dart call on a channel to the handler set for that channel, and what Java sends to the Dart side's listener.
// Both sides live in one process here, so no message encoding is needed.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** What the Dart side hears from Java. */
    public interface DartListener {
        void onMessage(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, String method, Object arguments) {
        if (dartListener != null) {
            dartListener.onMessage(channel, method, arguments);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** A call from the Dart side; the handler answers through result. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // With no handler this throws; Flutter answers the call with an empty reply instead.
        if (handler == null) {
            throw new IllegalStateException("No handler on channel " + channel);
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
