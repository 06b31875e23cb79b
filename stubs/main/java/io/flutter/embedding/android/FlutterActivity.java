// Stand-in for the Flutter embedding's activity (Flutter is a host program, not served here).
// It creates the engine in onCreate and hands it to configureFlutterEngine, where the app configures it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Configures the engine; the app overrides it. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine, through which the Dart side reaches the messenger. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
