// Stands in for kotlin stdlib internals: SuspendLambda, Lazy, Ref, Unit, closeFinally, once-sequences, stream copy.
package dev.garsato.pi

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.util.Enumeration
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

typealias Resumable = Continuation<Any?>
typealias BinaryFunction = Function2<Any?, Any?, Any?>
typealias SingleArgFunction = Function1<Any?, Any?>
typealias ValueRef = kotlin.jvm.internal.Ref.ObjectRef<Any?>
abstract class SuspendLambdaBase(arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    private var interceptedSelf: Continuation<Any?>? = null

    abstract fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?>

    abstract fun invokeSuspend(result: Any?): Any?

    override val context: CoroutineContext
        get() = completion!!.context

    val contextValue: CoroutineContext?
        get() = completion?.context

    fun intercepted(): Continuation<Any?> =
        interceptedSelf ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this).also { interceptedSelf = it }

    // Unlike kotlin's BaseContinuationImpl, which walks up a chain of completions in a loop and
    // releases the intercepted continuation when a body finishes, this resumes its completion
    // directly. So each finished frame calls the next frame's resumeWith recursively, and
    // interceptedSelf is not released.
    override fun resumeWith(result: Result<Any?>) {
        val value = result.exceptionOrNull()?.let { ResultSupport.createFailure(it) } ?: result.getOrNull()
        val outcome = try {
            invokeSuspend(value)
        } catch (e: Throwable) {
            completion!!.resumeWith(Result.failure(e))
            return
        }
        if (outcome !== COROUTINE_SUSPENDED) completion!!.resumeWith(Result.success(outcome))
    }
}

/** A SuspendLambdaBase whose body is a Kotlin suspend function; each copy runs it under the completion it was created with. */
abstract class SuspendBlock(completion: Continuation<Any?>?) : SuspendLambdaBase(2, completion), BinaryFunction {
    @JvmField var scope: CoroutineScope? = null

    protected abstract suspend fun body(scope: CoroutineScope): Any?

    protected abstract fun copy(completion: Continuation<Any?>): SuspendBlock

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(completion as Continuation<Any?>, scope) as SuspendLambdaBase).invokeSuspend(Unit)

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> =
        copy(completion).also { it.scope = value as CoroutineScope }

    override fun invokeSuspend(result: Any?): Any? {
        ResultSupport.throwOnFailure(result)
        return suspend { body(scope!!) }.startCoroutineUninterceptedOrReturn(completion!!)
    }
}

class UnitValue private constructor() {
    companion object {
        @JvmField val INSTANCE: Unit = Unit
    }
}

interface LazyValue {
    fun getValue(): Any?
}

class LazyHolder(initializer: () -> Any?) : LazyValue {
    private val lazy = lazy(initializer)

    override fun getValue(): Any? = lazy.value
}

object CloseableSupport {
    @JvmStatic fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (closeable == null) return
        if (cause == null) return closeable.close()
        try {
            closeable.close()
        } catch (e: Throwable) {
            cause.addSuppressed(e)
        }
    }
}

object Streams {
    @JvmStatic fun copyTo(input: InputStream, output: OutputStream): Long = input.copyTo(output)
}

class EnumerationIterator(private val enumeration: Enumeration<*>) : Iterator<Any?> {
    override fun hasNext(): Boolean = enumeration.hasMoreElements()

    override fun next(): Any? = enumeration.nextElement()
}

class OnceSequence(iterator: Iterator<Any?>) : Sequence<Any?> {
    private val ref = AtomicReference(iterator)

    override fun iterator(): Iterator<Any?> =
        ref.getAndSet(null) ?: throw IllegalStateException("This sequence can be consumed only once.")
}

object Sequences {
    @JvmStatic fun asSequence(iterator: Iterator<Any?>): Any = OnceSequence(iterator)
}
