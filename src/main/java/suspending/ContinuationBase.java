package suspending;

import p1.c_2;
import q1.a_2;

/**
 * The state machine of a suspending lambda: each resume runs invokeSuspend, and once that answers
 * anything but COROUTINE_SUSPENDED, the completion is resumed with it (or with what it threw).
 */
public abstract class ContinuationBase implements c_2<Object> {
    private final c_2<Object> completion;

    protected ContinuationBase(c_2<Object> completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    /** A fresh instance bound to the value and the completion. */
    public abstract c_2<?> create(Object value, c_2<?> completion);

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
            if (outcome == a_2.COROUTINE_SUSPENDED) return;
        } catch (Throwable thrown) {
            outcome = thrown;
        }
        if (completion != null) completion.resumeWith(outcome);
    }
}
