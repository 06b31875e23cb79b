// Stand-in for the Flutter engine (Flutter is a host program, not served here):
// its Dart executor holds the messenger between Java and the Dart side.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Built with no Context, unlike Flutter's engine, whose constructors need one.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
