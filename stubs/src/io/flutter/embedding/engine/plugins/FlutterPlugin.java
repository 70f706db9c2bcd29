// Stand-in for the Flutter engine's plugin type (outside code, not served here).
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
}
