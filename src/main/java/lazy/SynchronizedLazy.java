package lazy;

import functions.Producer;

/**
 * Computes its value once, on the first getValue, under a lock; a producer that throws is asked
 * again on the next call.
 */
public final class SynchronizedLazy implements Lazy {
    /**
     * A private sentinel, so that null can be a cached value.
     */
    private static final Object UNSET = new Object();

    private Producer producer;
    private volatile Object value = UNSET;

    public SynchronizedLazy(Producer producer) {
        this.producer = producer;
    }

    @Override
    public Object getValue() {
        // One volatile read on the fast path. The lock is taken only while the value is unset.
        Object current = value;
        if (current != UNSET) return current;
        synchronized (this) {
            if (value == UNSET) {
                value = producer.produce();
                // The producer is not needed again, so whatever it holds may be collected.
                producer = null;
            }
            return value;
        }
    }
}
