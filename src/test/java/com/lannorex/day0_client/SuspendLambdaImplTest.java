package com.lannorex.day0_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import actions.SuspendAction;

import androidx.lifecycle.d0_2;

import app.coroutines.SuspendLambdaImpl;

import blocks.ScopedBlockFn;

import callbacks.Callback;

import java.util.ArrayList;
import java.util.List;

import l1.h_2;

import org.junit.Test;

import p1.c_2;

import q1.a_2;

import scopes.ScopedBlock;

public class SuspendLambdaImplTest {
    private final List<Object> completed = new ArrayList<>();
    private final c_2<Object> completion = completed::add;
    private final Callback callback = new Callback() {};

    @Test
    public void actionRunsWithACollectorAndAnswersUnit() {
        List<d0_2> collectors = new ArrayList<>();
        SuspendLambdaImpl lambda = new SuspendLambdaImpl((SuspendAction) (collector, continuation) -> {
            collectors.add(collector);
            return "emitted";
        }, callback, null);
        assertSame(h_2.a, lambda.invoke(new ScopedBlock() {}, completion));
        // A fresh instance runs each time, so the lambda can be invoked again.
        assertSame(h_2.a, lambda.invoke(new ScopedBlock() {}, completion));
        assertEquals(2, collectors.size());
        assertSame(callback, collectors.get(0).callback);
    }

    @Test
    public void suspendedActionCompletesOnResume() {
        List<c_2<Object>> parked = new ArrayList<>();
        SuspendLambdaImpl lambda = new SuspendLambdaImpl((SuspendAction) (collector, continuation) -> {
            parked.add(continuation);
            return a_2.COROUTINE_SUSPENDED;
        }, callback, null);
        assertSame(a_2.COROUTINE_SUSPENDED, lambda.invoke(new ScopedBlock() {}, completion));
        assertEquals(List.of(), completed);
        parked.get(0).resumeWith("resumed");
        assertEquals(List.of(h_2.a), completed);
        assertEquals(1, parked.size());
    }

    @Test
    public void functionGetsTheBlock() {
        ScopedBlockFn block = new ScopedBlockFn() {};
        List<ScopedBlockFn> blocks = new ArrayList<>();
        SuspendLambdaImpl lambda = new SuspendLambdaImpl((given, continuation) -> {
            blocks.add(given);
            return "done";
        }, null);
        assertSame(h_2.a, lambda.invoke(block, completion));
        assertEquals(List.of(block), blocks);
    }
}
