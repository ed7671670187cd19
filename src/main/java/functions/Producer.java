package functions;

/** A deferred value, computed when asked for. */
public interface Producer {
    /**
     * May answer null, and SynchronizedLazy keeps a null result as set.
     */
    Object produce();
}
