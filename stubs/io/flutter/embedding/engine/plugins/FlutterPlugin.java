// Stand-in for Flutter's io.flutter.embedding.engine.plugins.FlutterPlugin (the engine is the
// host and no registry here serves it).
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Carries nothing, unlike Flutter's.
     */
    class FlutterPluginBinding {
    }
}
