// Stand-in for the Flutter embedding's activity (Flutter is a host program, not served here).
// It creates the engine in onCreate and hands it to b(engine), where the app configures it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.a_2;

public class d_2 extends Activity {
    private a_2 flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new a_2();
        b(flutterEngine);
    }

    /** Configures the engine; the app overrides it. */
    public void b(a_2 flutterEngine) {
    }

    /** The engine, through which the Dart side reaches the messenger. */
    public a_2 getFlutterEngine() {
        return flutterEngine;
    }
}
