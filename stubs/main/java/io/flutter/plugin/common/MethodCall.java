// Stand-in for Flutter's method call (Flutter is a host program, not served here):
// a method call from the Dart side, its method's name and its arguments.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One named argument, where the arguments are a map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Null arguments throw here; Flutter's MethodCall gives null.
        return (T) ((Map<String, Object>) arguments).get(key);
    }
}
