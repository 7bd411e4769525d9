// Stands in for kotlinx.coroutines' launch/withContext entry points (handed on to kotlinx).
package dev.garsato.pi

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

typealias CoroutineBuilders = Coroutines
typealias FailedCompletion = ExceptionResult

@Suppress("UNCHECKED_CAST")
object Coroutines {
    @JvmStatic fun launch(scope: CoroutineScope, context: CoroutineContext?, block: Function2<*, *, *>, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, block = block as suspend CoroutineScope.() -> Unit)

    @JvmStatic fun withContext(context: CoroutineContext, block: Function2<*, *, *>, completion: Continuation<*>): Any? =
        suspend { kotlinx.coroutines.withContext(context, block as suspend CoroutineScope.() -> Any?) }
            .startCoroutineUninterceptedOrReturn(completion as Continuation<Any?>)
}

object SuspendIntrinsics {
    @JvmStatic fun invokeOwner(receiver: Any?, frame: Continuation<*>): Any? =
        throw IllegalStateException("No suspend function owns ${frame.javaClass.name}")
}

fun interface Completion {
    fun complete()
}

object Completions {
    @JvmStatic fun complete(completion: Completion) = completion.complete()
}
