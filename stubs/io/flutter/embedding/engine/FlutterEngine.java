// Stand-in for Flutter's embedding (no registry serves it): only what this app calls.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

/** Holds the messenger to the Dart side and the plugins attached to it. */
public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Plugins plugins = new Plugins();

    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    /** Detaches every plugin. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins.attached)
            plugin.onDetachedFromEngine(binding);
        plugins.attached.clear();
    }

    public class Plugins {
        private final List<FlutterPlugin> attached = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            attached.add(plugin);
            plugin.onAttachedToEngine(binding);
        }
    }
}
