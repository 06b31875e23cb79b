// Stand-in for Flutter's generated plugin registrant: the app uses no known plugins, so it registers none.
package io.flutter.plugins;

import io.flutter.embedding.engine.a_2;

public final class GeneratedPluginRegistrant {
    public static void registerWith(a_2 flutterEngine) {
    }
}
