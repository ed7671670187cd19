package lazy;

/** A value computed on first use. */
public interface Lazy {
    /**
     * Callers cast the result, because the interface holds it as Object.
     */
    Object getValue();
}
