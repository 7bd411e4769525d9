// Stands in for kotlinx.coroutines internals (thread context, dispatched tasks, unconfined event loop, context keys).
package dev.garsato.pi

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.handleCoroutineException
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted

@OptIn(InternalCoroutinesApi::class)
typealias DelayScheduler = kotlinx.coroutines.Delay

/** kotlin's Continuation.intercepted(), which also intercepts the SuspendLambdaBase bodies. */
object Intercepts {
    @JvmStatic
    fun intercepted(continuation: kotlin.coroutines.Continuation<Any?>): kotlin.coroutines.Continuation<Any?> =
        (continuation as? SuspendLambdaBase)?.intercepted()
            ?: continuation.intercepted()
}

fun Job.isActive(): Boolean = isActive

@OptIn(InternalCoroutinesApi::class)
fun Job.cancellationCause(): Throwable = getCancellationException()

fun CancellableTask.getResult(): Any? = CancellableTask.resultOf(this)

object ContextKeys {
    @JvmField
    val Job: CoroutineContext.Key<Job> = kotlinx.coroutines.Job

    @JvmField
    val Interceptor: CoroutineContext.Key<ContinuationInterceptor> = ContinuationInterceptor
}

object CoroutineMarkers {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

class ThreadState(count: Int, @JvmField val context: CoroutineContext) {
    @JvmField
    val elements: Array<Any?> = arrayOfNulls(count)

    @JvmField
    val values: Array<Any?> = arrayOfNulls(count)
    private var next = 0

    fun append(element: ThreadContextElement<*>, value: Any?) {
        values[next] = value
        elements[next++] = element
    }
}

fun requireContextElement(element: Any?) {
    if (element == null) throw NullPointerException("null cannot be cast to ThreadContextElement")
}

fun failureOf(result: Any?): Throwable? = ResultSupport.exceptionOrNull(result)

fun createFailure(exception: Throwable): Any = ResultSupport.createFailure(exception)

class SharedInstance

class StateNode

class SymbolMarker(kind: Int, @JvmField val symbol: String) {
    override fun toString() = "<$symbol>"
}

class EmptyJobState(isActive: Boolean)

class ProxyWrapper(@JvmField val target: Any?)

/** kotlinx ThreadContext's folds: 5 counts the thread-context elements, 6 finds one, 7 updates them into a ThreadState. */
class ContextFoldOperation(@JvmField val kind: Int) : (Any?, CoroutineContext.Element) -> Any? {
    override fun invoke(acc: Any?, element: CoroutineContext.Element): Any? {
        if (element !is ThreadContextElement<*>) return acc
        return when (kind) {
            5 -> (acc as? Int ?: 1).let { if (it == 0) element else it + 1 }
            6 -> acc ?: element
            else -> (acc as ThreadState).also { it.append(element, element.updateThreadContext(it.context)) }
        }
    }
}

/** A continuation as decompiled Java sees it: raw results, `Result.Failure` for a failure. */
interface ResumableTask {
    fun context(): CoroutineContext

    fun resumeWith(result: Any?)
}

/** kotlinx DispatchedContinuation: a continuation resumed through its dispatcher. */
open class DispatchedTask(@JvmField val dispatcher: CoroutineDispatcher, @JvmField val delegate: ResumableTask) :
    ResumableTask, Runnable {
    @JvmField var state: Any? = null
    @JvmField var resumeMode = 0
    @JvmField var countOrElement: Any? = null

    override fun context(): CoroutineContext = delegate.context()

    override fun resumeWith(result: Any?) {
        val exception = failureOf(result)
        state = if (exception == null) result else ExceptionResult(exception, false)
        resumeMode = 0
        val loop = currentLoop()
        // When no dispatch is needed and no unconfined loop is active, this runs the task at once.
        // kotlinx's DispatchedContinuation instead starts an unconfined event loop, raising
        // useCount by 1L shl 32 and draining the tasks queued meanwhile, which this path does not
        // do.
        when {
            dispatcher.isDispatchNeeded(context()) -> dispatcher.dispatch(context(), this)
            loop.useCount >= 1L shl 32 -> loop.dispatchUnconfined(this)
            else -> run()
        }
    }

    /**
     * Unlike kotlinx's DispatchedTask.run, the resume here is not wrapped in a thread-context
     * update using countOrElement. Only resumeMode 1 is checked against an inactive Job, where
     * kotlinx checks every cancellable mode.
     */
    override fun run() {
        val taken = state
        state = null
        try {
            val job = if (resumeMode == 1) context()[Job] else null
            delegate.resumeWith(
                when {
                    job != null && !job.isActive -> createFailure(job.cancellationCause())
                    taken is ExceptionResult -> createFailure(taken.cause)
                    else -> taken
                }
            )
        } catch (e: Throwable) {
            handleFatalException(e)
        }
    }

    @OptIn(InternalCoroutinesApi::class)
    fun handleFatalException(exception: Throwable) {
        handleCoroutineException(context(), Error("Fatal exception in coroutines machinery for $this", exception))
    }
}

/** The unconfined part of kotlinx's thread-local event loop. */
class UnconfinedLoop {
    @JvmField var useCount = 0L
    private val queue = ArrayDeque<DispatchedTask>()

    fun incrementUseCount(unconfined: Boolean) {
        useCount += if (unconfined) 1L shl 32 else 1L
    }

    fun decrementUseCount(unconfined: Boolean) {
        useCount -= if (unconfined) 1L shl 32 else 1L
    }

    fun dispatchUnconfined(task: DispatchedTask) = queue.addLast(task)

    fun processUnconfinedEvent(): Boolean {
        val task = queue.removeFirstOrNull() ?: return false
        task.run()
        return true
    }
}

private val loops = ThreadLocal.withInitial { UnconfinedLoop() }

fun currentLoop(): UnconfinedLoop = loops.get()

/** kotlinx UndispatchedCoroutine, which takes over restoring the thread context. */
interface UndispatchedCompletion {
    fun clearThreadContext(): Boolean
}

/** kotlinx walks the frames up to its UndispatchedCoroutine; here the delegate is that frame, or there is none. */
fun updateUndispatchedCompletion(delegate: ResumableTask, context: CoroutineContext, oldValue: Any?): UndispatchedCompletion? =
    delegate as? UndispatchedCompletion

class DispatchFailureException(cause: Throwable, dispatcher: CoroutineDispatcher, context: CoroutineContext) :
    Exception("Coroutine dispatcher $dispatcher threw an exception, context = $context", cause)
