// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the engine is the host and no
// registry here serves it). Calls pass as objects: no codec stands between the two sides here.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Hands a call to the handler set for the channel on the other side; no handler, no answer. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
