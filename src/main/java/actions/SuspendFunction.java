package actions;

import blocks.ScopedBlockFn;

import suspending.Continuation;

/** A suspending function of a block; answers COROUTINE_SUSPENDED to suspend. */
public interface SuspendFunction {
    /**
     * Answers at once, or returns COROUTINE_SUSPENDED and resumes the continuation later.
     */
    Object call(ScopedBlockFn block, Continuation<Object> continuation);
}
