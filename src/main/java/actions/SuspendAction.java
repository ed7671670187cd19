package actions;

import androidx.lifecycle.CallbackCollector;

import suspending.Continuation;

/** A suspending action that emits to a collector; answers COROUTINE_SUSPENDED to suspend. */
public interface SuspendAction {
    /**
     * Returns the action's result, or COROUTINE_SUSPENDED when it will resume the continuation
     * later.
     */
    Object perform(CallbackCollector collector, Continuation<Object> continuation);
}
