// Stand-in for the registrant that Flutter generates from the Dart side's plugin list (outside
// code, not served here). No Dart plugins are built here, so there is nothing to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
