// Stands in for kotlinx.coroutines internals: dispatcher holders, channel iteration with an explicit continuation, the mutex behind lock(continuation).
package dev.garsato.pi

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.sync.Mutex

/**
 * Each method that takes an explicit continuation starts a suspend lambda with
 * startCoroutineUninterceptedOrReturn, so channel hasNext and mutex lock either return their
 * result directly or return the suspension marker and later resume that continuation.
 */
fun CoroutineScope.getCoroutineContext(): CoroutineContext = coroutineContext

class IoDispatcher private constructor() {
    companion object {
        @JvmField val INSTANCE: CoroutineDispatcher = Dispatchers.IO
    }
}

object DispatcherDefaults {
    @JvmField val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
}

interface ChannelCursor {
    fun hasNext(continuation: Continuation<Any?>): Any?

    fun next(): Any?
}

interface ReceivingChannel {
    fun iterator(): ChannelCursor

    fun tryReceive(): Any?
}

class EventChannel(@JvmField val channel: Channel<Any?>) : ReceivingChannel {
    override fun iterator(): ChannelCursor = object : ChannelCursor {
        private val cursor = channel.iterator()

        override fun hasNext(continuation: Continuation<Any?>): Any? =
            suspend { cursor.hasNext() }.startCoroutineUninterceptedOrReturn(continuation)

        override fun next(): Any? = cursor.next()
    }

    override fun tryReceive(): Any? = channel.tryReceive()
}

object ChannelResultValue {
    @JvmStatic fun getOrNull(result: Any?): Any? = (result as ChannelResult<*>).getOrNull()
}

interface SuspendMutex {
    fun lock(continuation: Continuation<Any?>): Any?
}

class MutexState : SuspendMutex {
    @JvmField val mutex = Mutex()

    override fun lock(continuation: Continuation<Any?>): Any? =
        suspend { mutex.lock(null) }.startCoroutineUninterceptedOrReturn(continuation)

    fun unlock(owner: Any?) = mutex.unlock(owner)
}

typealias SharedState = MutableState

fun interface ItemHandler {
    suspend fun handle(item: Any?, first: SharedState?, second: SharedState?)
}

class ItemTaskBlock(
    private val item: Any?,
    private val handler: ItemHandler?,
    private val first: SharedState?,
    private val second: SharedState?,
    completion: Continuation<Any?>?,
    private val kind: Int
) : SuspendBlock(completion) {
    override suspend fun body(scope: CoroutineScope): Any? = handler?.handle(item, first, second)

    override fun copy(completion: Continuation<Any?>) = ItemTaskBlock(item, handler, first, second, completion, kind)
}
