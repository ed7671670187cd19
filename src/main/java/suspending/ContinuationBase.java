package suspending;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * The state machine of a suspending lambda: each resume runs invokeSuspend, and once that answers
 * anything but COROUTINE_SUSPENDED, the completion is resumed with it (or with what it threw).
 */
public abstract class ContinuationBase implements Continuation<Object> {
    private final Continuation<Object> completion;

    protected ContinuationBase(Continuation<Object> completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    /** A fresh instance bound to the value and the completion. */
    public abstract Continuation<?> create(Object value, Continuation<?> completion);

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
            // Suspended: a later resume continues the machine, so the completion is not resumed
            // now.
            if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return;
        } catch (Throwable thrown) {
            // A throw becomes the outcome, so the completion receives the Throwable instead of it
            // escaping.
            outcome = thrown;
        }
        // A null completion ends the chain, and the outcome goes nowhere.
        if (completion != null) completion.resumeWith(outcome);
    }
}
