// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (the engine is the host and
// no registry here serves it): the platform side of a pair of messengers. What one side sends
// reaches the handler set for the same channel on the other side, and a handler's exception is
// answered as an error, as the engine does. getDartSide() is where Dart would stand.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final DartExecutor peer;

    public DartExecutor() {
        peer = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor peer) {
        this.peer = peer;
    }

    public BinaryMessenger getDartSide() {
        return peer;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler handler = peer.handlers.get(channel);
        // The call goes unanswered here; Flutter would call notImplemented.
        if (handler == null) {
            return;
        }
        MethodChannel.Result result = callback != null ? callback : new MethodChannel.Result() {
            @Override
            public void success(Object answer) {
            }

            @Override
            public void error(String code, String message, Object details) {
            }
        };
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            // Flutter sends getMessage() and the stack trace; here toString() and no details.
            result.error("error", e.toString(), null);
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
