package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Flutter's BinaryMessenger: it keeps each channel's handler and lets the Dart side
 * (the start example and the tests) send a method call. There is no message codec: arguments and
 * replies pass as Java objects (Map, String, byte[]...).
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        // A null handler throws here; Flutter's removes the channel's handler.
        handlers.put(channel, handler);
    }

    /** The Dart side's call: the channel's handler answers through reply; no handler answers notImplemented. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
    }
}
