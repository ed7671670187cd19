/*
 * Runs two shapes of suspend lambda through one coroutine state machine, chosen by kind. Kind 0
 * runs a SuspendAction against a CallbackCollector that wraps the stored Callback. Kind 1 calls a
 * SuspendFunction with the receiver block. Each invoke builds a fresh instance through create and
 * starts it with invokeSuspend(Unit). Once label passes its single suspension point, a resume only
 * checks the result and completes with Unit.
 */
package app.coroutines

import actions.SuspendAction
import actions.SuspendFunction
import androidx.lifecycle.CallbackCollector
import blocks.ScopedBlockFn
import callbacks.Callback
import functions.ContinuationFunction
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import logging.Logger
import results.ResultChecks
import scopes.ScopedBlock
import suspending.Continuation
import suspending.ContinuationBase

class SuspendLambdaImpl : ContinuationBase, ContinuationFunction {

    /**
     * Resume point (0: not started, 1: called).
     */
    var label: Int = 0
    /**
     * Set by the constructor used: 0 for the action form, 1 for the block form. Every when treats
     * any non-zero value as the block form.
     */
    val kind: Int
    /**
     * Holds the Callback for kind 0 and the SuspendFunction for kind 1.
     */
    val callee: Any?

    /**
     * The action for kind 0; for kind 1 the block, set back to null when the run starts.
     */
    var input: Any?

    constructor(action: SuspendAction, callback: Callback, completion: Continuation<Unit>?) : super(completion as Continuation<Any?>?) {
        this.kind = 0
        this.callee = callback
        this.input = action
    }

    constructor(block: SuspendFunction, completion: Continuation<Any?>?) : super(completion) {
        this.kind = 1
        this.callee = block
        this.input = null
    }

    override fun invoke(receiver: Any?, completion: Any?): Any? {
        return when (kind) {
            // Running a new instance leaves the label and input of this one untouched, so it can
            // be invoked again.
            0 -> (create(receiver as ScopedBlock, completion as Continuation<Unit>) as SuspendLambdaImpl).invokeSuspend(Unit)
            else -> (create(receiver as ScopedBlockFn, completion as Continuation<Unit>) as SuspendLambdaImpl).invokeSuspend(Unit)
        }
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<*> {
        return when (kind) {
            0 -> SuspendLambdaImpl(
                action = input as SuspendAction,
                callback = callee as Callback,
                completion = completion as Continuation<Unit>,
            )
            else -> SuspendLambdaImpl(callee as SuspendFunction, completion as Continuation<Any?>).also { it.input = value }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        when (kind) {
            0 -> {
                val state = this.label
                if (state != 0) {
                    // Only label 1 is a valid resume; any other non-zero value is logged and
                    // returns null.
                    if (state != 1) {
                        Logger.error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.checkResult(result)
                } else {
                    ResultChecks.checkResult(result)
                    val action = input as SuspendAction
                    val collector = CallbackCollector(4, callee as Callback)
                    // Label is advanced before perform, so a resume that arrives after suspension
                    // takes the state-1 path.
                    this.label = 1
                    // Any result other than COROUTINE_SUSPENDED is dropped, and the coroutine
                    // completes with Unit below.
                    when (val r = action.perform(collector, this)) {
                        COROUTINE_SUSPENDED -> return r
                    }
                }
            }
            else -> {
                val block = input as ScopedBlockFn?
                val state = this.label
                if (state != 0) {
                    if (state != 1) {
                        Logger.error("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultChecks.checkResult(result)
                } else {
                    ResultChecks.checkResult(result)
                    val function = callee as SuspendFunction
                    // Input is cleared before the call, so a suspended instance no longer holds
                    // the block.
                    input = null
                    this.label = 1
                    when (function.call(block, this)) {
                        COROUTINE_SUSPENDED -> return COROUTINE_SUSPENDED
                    }
                }
            }
        }
        return Unit
    }
}
