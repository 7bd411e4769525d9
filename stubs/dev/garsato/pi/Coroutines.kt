// Stands in for kotlinx.coroutines' launch/withContext entry points (handed on to kotlinx) and the flow function that owns ContinuationState.
package dev.garsato.pi

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST")
object Coroutines {
    /**
     * The mask is ignored here. The context falls back to EmptyCoroutineContext only when it is
     * null, and the start is always the default, whereas kotlin's launch$default picks its
     * defaults by mask bits.
     */
    @JvmStatic fun launch(scope: CoroutineScope, context: CoroutineContext?, block: Function2<*, *, *>, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, block = block as suspend CoroutineScope.() -> Unit)

    @JvmStatic fun withContext(context: CoroutineContext, block: Function2<*, *, *>, completion: Continuation<*>): Any? =
        suspend { kotlinx.coroutines.withContext(context, block as suspend CoroutineScope.() -> Any?) }
            .startCoroutineUninterceptedOrReturn(completion as Continuation<Any?>)
}

/** Stands in for the suspend function over a Flow whose frame is ContinuationState: it collects the flow to its end. */
object SuspendIntrinsics {
    @JvmStatic fun invokeOwner(receiver: Any?, frame: Continuation<*>): Any? {
        val state = if (frame is ContinuationState && (frame.label and Int.MIN_VALUE) != 0) frame.also { it.label -= Int.MIN_VALUE }
            else ContinuationState(frame)
        when (state.label) {
            0 -> {
                ResultSupport.throwOnFailure(state.result)
                val flow = receiver as Flow<*>
                state.flow = flow
                state.label = 1
                if (suspend { flow.collect() }.startCoroutineUninterceptedOrReturn(state) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> ResultSupport.throwOnFailure(state.result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}

fun interface Completion {
    fun complete()
}

object Completions {
    @JvmStatic fun complete(completion: Completion) = completion.complete()
}
