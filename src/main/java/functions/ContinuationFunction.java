package functions;

/** A suspending lambda of two arguments: the receiver and the continuation. */
public interface ContinuationFunction {
    /**
     * completion is the continuation that is resumed with the lambda's outcome.
     */
    Object invoke(Object receiver, Object completion);
}
