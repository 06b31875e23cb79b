// Stand-in for the Flutter engine (Flutter is a host program, not served here):
// d() is its Dart executor, whose a() is the messenger between Java and the Dart side.
package io.flutter.embedding.engine;

import d.a.c.a.Messenger;

public class a_2 {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor d() {
        return dartExecutor;
    }

    public static class DartExecutor {
        private final Messenger messenger = new Messenger();

        public Messenger a() {
            return messenger;
        }
    }
}
