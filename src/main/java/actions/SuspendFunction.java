package actions;

import blocks.ScopedBlockFn;

import p1.c_2;

/** A suspending function of a block; answers COROUTINE_SUSPENDED to suspend. */
public interface SuspendFunction {
    Object call(ScopedBlockFn block, c_2<Object> continuation);
}
