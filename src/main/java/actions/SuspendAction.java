package actions;

import androidx.lifecycle.d0_2;

import p1.c_2;

/** A suspending action that emits to a collector; answers COROUTINE_SUSPENDED to suspend. */
public interface SuspendAction {
    Object perform(d0_2 collector, c_2<Object> continuation);
}
