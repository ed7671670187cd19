package androidx.lifecycle;

import callbacks.Callback;

/**
 * Stand-in for the AndroidX lifecycle library's collector that SuspendLambdaImpl hands to its
 * action: it only holds its kind and the callback it forwards to.
 */
public final class CallbackCollector {
    public final int kind;
    public final Callback callback;

    public CallbackCollector(int kind, Callback callback) {
        this.kind = kind;
        this.callback = callback;
    }
}
