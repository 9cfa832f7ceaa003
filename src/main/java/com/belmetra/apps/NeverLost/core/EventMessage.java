/*
 * Pairs an EventMessageType with a payload and, for messages that come from Flutter, the
 * MethodChannel.Result used to answer them.
 */
package com.belmetra.apps.NeverLost.core;

import io.flutter.plugin.common.MethodChannel;

public class EventMessage {
    private EventMessageType type;
    private Object message;
    private MethodChannel.Result result;

    public EventMessage(EventMessageType type, Object message, MethodChannel.Result result) {
        this.type = type;
        this.message = message;
        this.result = result;
    }

    public Object getMessage() {
        return message;
    }

    public EventMessageType getType() {
        return type;
    }

    public MethodChannel.Result getResult() {
        return result;
    }

    public static EventMessage fromFlutterMessage(EventMessageType type, Object message, MethodChannel.Result result) {
        return new EventMessage(type, message, result);
    }

    /**
     * Leaves result null, so code that replies must check for it first.
     */
    public static EventMessage toFlutterMessage(EventMessageType type, Object message) {
        return new EventMessage(type, message, null);
    }
}
