// Stand-in for the Flutter engine (outside code, not served here): it holds the plugins added to
// it and the messenger through which the Dart side and the app's channels talk.
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final PluginRegistry plugins = new PluginRegistry();
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public static class PluginRegistry {
        private final Map<Class<?>, FlutterPlugin> plugins = new HashMap<>();

        /** As in Flutter, a second plugin of a class already added is ignored. */
        public void add(FlutterPlugin plugin) {
            if (!plugins.containsKey(plugin.getClass())) {
                plugins.put(plugin.getClass(), plugin);
            }
        }

        public <T extends FlutterPlugin> T get(Class<T> pluginClass) {
            return pluginClass.cast(plugins.get(pluginClass));
        }
    }

    public static class DartExecutor {
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
