package suspending;

/** A continuation: resumed once with the outcome of what it waited for. */
public interface Continuation<T> {
    /** The outcome is the value, or the Throwable that ended the wait. */
    void resumeWith(Object result);
}
