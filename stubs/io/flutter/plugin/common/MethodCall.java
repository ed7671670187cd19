package io.flutter.plugin.common;

import java.util.Map;

/** Stand-in for Flutter's MethodCall: the method's name and its arguments as sent. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named value of a Map argument; null when there is no such key or no Map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-Map arguments: null here, ClassCastException in Flutter.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
