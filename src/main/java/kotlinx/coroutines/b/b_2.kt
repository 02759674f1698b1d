@file:JvmName("b_2")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.b

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

import kotlinx.coroutines.ao
import kotlinx.coroutines.bv
import kotlinx.coroutines.internal.ad
import kotlinx.coroutines.internal.x
import kotlinx.coroutines.y

/**
 * The block runs directly in the caller's frame with this continuation as its completion, so a
 * later resume reaches this object.
 */
internal fun <T, R> x<T>.a(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this) // undispatched call
    } catch (e: Throwable) {
        // A throw from the block becomes a value and goes through g like any returned result.
        y(e)
    }
    // The block suspended, so its result arrives later through this continuation.
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = g(result)
    if (state === bv.a) return COROUTINE_SUSPENDED
    if (state is y) {
        val exception = state.a
        val continuation = this.b
        throw if (ao.c() && continuation is CoroutineStackFrame) kotlinx.coroutines.internal.y.a(exception, continuation) else exception
    }
    return bv.b(state)
}

// Runs the block in the current thread with the completion's thread context installed
internal fun <R, T> (suspend (R) -> T).a(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        val oldValue = ad.a(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            // Runs even when the block throws, before the failure reaches the completion.
            ad.b(context, oldValue)
        }
    } catch (e: Throwable) {
        // The failure goes to the completion instead of the caller; returning keeps the completion
        // from being resumed twice.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // The block resumes the completion itself later.
    if (value === COROUTINE_SUSPENDED) return
    @Suppress("UNCHECKED_CAST")
    actualCompletion.resumeWith(Result.success(value as T))
}
