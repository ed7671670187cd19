/*
 * Checks that SuspendLambdaImpl runs its action and hands the completion Unit, not the action's
 * own return value. If the action parks its continuation by returning COROUTINE_SUSPENDED, that
 * marker passes straight back out of invoke. Resuming later completes the lambda with Unit and
 * does not run the action again.
 */
package com.lannorex.day0_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import actions.SuspendAction;

import androidx.lifecycle.CallbackCollector;

import app.coroutines.SuspendLambdaImpl;

import blocks.ScopedBlockFn;

import callbacks.Callback;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;

import scopes.ScopedBlock;

import suspending.Continuation;

public class SuspendLambdaImplTest {
    private final List<Object> completed = new ArrayList<>();
    /**
     * Every value handed to the completion is recorded in completed, so the tests can see whether
     * it finished and with what.
     */
    private final Continuation<Object> completion = completed::add;
    private final Callback callback = new Callback() {};

    @Test
    public void actionRunsWithACollectorAndAnswersUnit() {
        List<CallbackCollector> collectors = new ArrayList<>();
        SuspendLambdaImpl lambda = new SuspendLambdaImpl((SuspendAction) (collector, continuation) -> {
            collectors.add(collector);
            // The returned "emitted" is dropped; invoke must still answer Unit.
            return "emitted";
        }, callback, null);
        assertSame(Unit.INSTANCE, lambda.invoke(new ScopedBlock() {}, completion));
        // A fresh instance runs each time, so the lambda can be invoked again.
        assertSame(Unit.INSTANCE, lambda.invoke(new ScopedBlock() {}, completion));
        assertEquals(2, collectors.size());
        // The collector the action gets carries the callback given to the constructor.
        assertSame(callback, collectors.get(0).callback);
    }

    @Test
    public void suspendedActionCompletesOnResume() {
        List<Continuation<Object>> parked = new ArrayList<>();
        SuspendLambdaImpl lambda = new SuspendLambdaImpl((SuspendAction) (collector, continuation) -> {
            parked.add(continuation);
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }, callback, null);
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), lambda.invoke(new ScopedBlock() {}, completion));
        // While suspended, nothing has reached the completion.
        assertEquals(List.of(), completed);
        // Resuming with "resumed" must deliver Unit, not the resumed value.
        parked.get(0).resumeWith("resumed");
        assertEquals(List.of(Unit.INSTANCE), completed);
        assertEquals(1, parked.size());
    }

    @Test
    public void functionGetsTheBlock() {
        ScopedBlockFn block = new ScopedBlockFn() {};
        List<ScopedBlockFn> blocks = new ArrayList<>();
        // The two-argument constructor takes a function that receives the ScopedBlockFn passed to
        // invoke itself.
        SuspendLambdaImpl lambda = new SuspendLambdaImpl((given, continuation) -> {
            blocks.add(given);
            return "done";
        }, null);
        assertSame(Unit.INSTANCE, lambda.invoke(block, completion));
        assertEquals(List.of(block), blocks);
    }
}
