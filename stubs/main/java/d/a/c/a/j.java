// Stand-in for Flutter's method channel (Flutter is a host program, not served here).
// Calls from the Dart side reach the handler set with a(handler); a(method, arguments) sends to the Dart side.
package d.a.c.a;

import java.util.Map;

public class j {
    private final Messenger messenger;
    private final String name;

    public j(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void a(Handler handler) {
        messenger.setHandler(name, handler);
    }

    public void a(String method, Object arguments) {
        messenger.sendToDart(name, method, arguments);
    }

    /** A method call from the Dart side: a is the method's name, b its arguments. */
    public static class Call {
        public final String a;
        public final Object b;

        public Call(String method, Object arguments) {
            a = method;
            b = arguments;
        }

        /** One named argument, where the arguments are a map. */
        @SuppressWarnings("unchecked")
        public <T> T a(String key) {
            return (T) ((Map<String, Object>) b).get(key);
        }
    }

    public interface Handler {
        void a(Call call, d_2 result);
    }

    /** The result of a call, handed back to the Dart side. */
    public interface d_2 {
        void a(Object result);
    }
}
