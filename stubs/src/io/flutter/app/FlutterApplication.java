// Stand-in for the Flutter engine's FlutterApplication (outside code, not served here).
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
