// Stands in for Compose foundation's MutatorMutex parts and the window recomposer's engine (plain: it only lets callers run).
package dev.garsato.pi

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.provider.Settings
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

enum class MutationPriority { Default, UserInput, PreventUserInput }

class MutatorEntry(@JvmField val job: Job)

class TaggedCancellationException(tag: Int, message: String) : CancellationException(message)

class MutationLock {
    @JvmField val currentMutator = AtomicReference<Any?>(null)
    @JvmField val mutex: SuspendMutex = MutexState()
}

class FrameClock : AbstractCoroutineContextElement(FrameClock) {
    companion object Key : CoroutineContext.Key<FrameClock>
}

object FrameClocks {
    @JvmStatic fun frameClockOf(context: CoroutineContext): FrameClock = context[FrameClock]
        ?: error("A MonotonicFrameClock is not available in this CoroutineContext.")
}

/**
 * Unlike Compose's Recomposer, which recomposes and applies changes in its run loop, this one does
 * no work: its loop only waits for close(), and `state` never leaves Idle.
 */
class FrameRecomposer(@JvmField val effectContext: CoroutineContext) {
    @JvmField val closed = CompletableDeferred<Unit>()

    /** TaskDispatcher kind 19 (frame-clock awaiters): deriveStateLocked() takes the waiting work. */
    @JvmField val stateLock = Any()
    @JvmField val state = MutableStateFlow(RecomposerState.Idle)
    @JvmField var closeCause: Throwable? = null
    @JvmField var workContinuation: kotlinx.coroutines.CancellableContinuation<Unit>? = null

    /**
     * Unlike the Recomposer's, this works out no new state from pending work: it only hands back
     * the stored continuation and clears it, so a second call gives null.
     */
    fun deriveStateLocked(): kotlinx.coroutines.CancellableContinuation<Unit>? = workContinuation.also { workContinuation = null }

    /**
     * Only completes `closed`, which ends the loop; state and closeCause stay unchanged, unlike
     * Recomposer.close(), which starts shutting down.
     */
    fun close() {
        closed.complete(Unit)
    }
}

open class RecomposerLifecycleObserver(private val onEvent: (LifecycleEvent) -> Unit) : LifecycleObserverHandle {
    override fun onStateChanged(source: LifecycleOwnerHandle?, event: LifecycleEvent) = onEvent(event)
}

class DurationScale {
    @JvmField val scaleState = ScaleState(1f)
}

class ScaleState(@Volatile @JvmField var scale: Float) {
    fun setFloatValue(value: Float) {
        scale = value
    }
}

/** The system animator duration scale: its current value, then each change, observed while [flow] is collected. */
class ScaleFlow(private val resolver: ContentResolver) : LazyValue {
    override fun getValue(): Any? = Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)

    @JvmField val flow: Flow<Float> = callbackFlow {
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                trySend(getValue() as Float)
            }
        }
        resolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer)
        send(getValue() as Float)
        awaitClose { resolver.unregisterContentObserver(observer) }
    }
}

object AnimationScales {
    @JvmStatic fun scaleFlowFor(context: Context): ScaleFlow = ScaleFlow(context.contentResolver)
}

class ScaleCollectorBlock(
    private val flow: ScaleFlow,
    private val durationScale: DurationScale,
    completion: Continuation<Any?>?,
    private val kind: Int
) : SuspendBlock(completion) {
    override suspend fun body(scope: CoroutineScope): Any? {
        return flow.flow.collect { durationScale.scaleState.setFloatValue(it) }
    }

    override fun copy(completion: Continuation<Any?>) = ScaleCollectorBlock(flow, durationScale, completion, kind)
}

class RecomposeLoopBlock(private val recomposer: FrameRecomposer, completion: Continuation<Any?>?) : SuspendBlock(completion) {
    override suspend fun body(scope: CoroutineScope): Any? {
        return recomposer.closed.await()
    }

    override fun copy(completion: Continuation<Any?>) = RecomposeLoopBlock(recomposer, completion)
}

class RecompositionRunnerBlock(
    private val recomposer: FrameRecomposer,
    private val loop: RecomposeLoopBlock,
    private val frameClock: FrameClock,
    completion: Continuation<Any?>?
) : SuspendBlock(completion) {
    @Suppress("UNCHECKED_CAST")
    override suspend fun body(scope: CoroutineScope): Any? {
        return withContext(frameClock) { coroutineScope { (loop as suspend CoroutineScope.() -> Any?).invoke(this) } }
    }

    override fun copy(completion: Continuation<Any?>) = RecompositionRunnerBlock(recomposer, loop, frameClock, completion)
}
