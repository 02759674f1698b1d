/*
 * Starts a suspending lambda directly in the calling thread instead of going through a dispatcher.
 * startUndispatchedOrReturn runs the block with the scope coroutine as its continuation. It then
 * turns an immediate outcome into a value, a thrown exception or a suspension marker for the
 * caller. startCoroutineUndispatched runs a lambda against a separate completion and hands every
 * outcome to that completion's resumeWith.
 */
@file:JvmName("Undispatched")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Returns COROUTINE_SUSPENDED when the caller must suspend, otherwise the unboxed final state; a
 * failed final state is thrown instead of returned.
 */
internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this) // undispatched call
    } catch (e: Throwable) {
        // A throw from the block becomes a value and goes through makeCompletingOnce like any returned result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    // Children that are still running keep the scope from completing, so the caller suspends here.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val exception = state.cause
        val continuation = this.uCont
        // When stack trace recovery is on and the outer continuation is a stack frame, the
        // exception is rebuilt with that frame's trace.
        throw if (RECOVER_STACK_TRACES && continuation is CoroutineStackFrame) recoverStackTrace(exception, continuation) else exception
    }
    return state.unboxState()
}

// Runs the block in the current thread with the completion's thread context installed
internal fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    // The completion returned by the creation probe, not the original one, receives every result
    // below.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            // Restored in finally so the thread's previous context comes back whether the call
            // returns, suspends or throws.
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw is delivered to the completion as a failure result rather than
        // propagated to the caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // On suspension the lambda resumes the completion itself later, so nothing is sent here.
    if (value === COROUTINE_SUSPENDED) return
    @Suppress("UNCHECKED_CAST")
    actualCompletion.resumeWith(Result.success(value as T))
}
