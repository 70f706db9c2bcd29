// Stand-in for the Flutter engine's FlutterMain (outside code, not served here): there is no
// native engine to load, so initialization only notes that it ran.
package io.flutter.view;

import android.content.Context;
import android.util.Log;

public class FlutterMain {
    public static void startInitialization(Context applicationContext) {
        Log.i("FlutterMain", "startInitialization");
    }
}
