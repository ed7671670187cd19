package actions;

import androidx.lifecycle.d0_2;

import suspending.Continuation;

/** A suspending action that emits to a collector; answers COROUTINE_SUSPENDED to suspend. */
public interface SuspendAction {
    Object perform(d0_2 collector, Continuation<Object> continuation);
}
