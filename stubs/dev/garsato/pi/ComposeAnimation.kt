// Stands in for Compose animation/graphics motion internals: fling result, keyframes, colour-space curves, motion scale.
package dev.garsato.pi

import android.util.SparseArray
import kotlin.coroutines.CoroutineContext

class EasingPoint(@JvmField val value: Float, @JvmField val velocity: Float)

/**
 * Unlike androidx.core's MathUtils.clamp, which only compares the value with each bound, coerceIn
 * here throws IllegalArgumentException when min is greater than max.
 */
object MathUtils {
    @JvmStatic fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    @JvmStatic fun clamp(value: Double, min: Double, max: Double): Double = value.coerceIn(min, max)
}

class FrameList : SparseArray<Frame>()

object AnimationDefaults {
    @JvmField val DEFAULT = FrameList()
}

class Frame(@JvmField val value: Any?, @JvmField var easing: (Float) -> Float)

object Easings {
    @JvmField val DEFAULT: (Float) -> Float = { it }
}

fun interface DoubleFunction {
    fun apply(x: Double): Double
}

class CurveSpec(
    @JvmField val forward: DoubleFunction?,
    @JvmField val inverse: DoubleFunction?,
    @JvmField val min: Double,
    @JvmField val max: Double,
) {
    @JvmField var config: Any? = null
    @JvmField var kind = 0

    constructor(config: SpringConfig, kind: Int) : this(null, null, 0.0, 0.0) {
        this.config = config
        this.kind = kind
    }

    constructor(kind: Int, config: EffectConfig) : this(null, null, 0.0, 0.0) {
        this.config = config
        this.kind = kind
    }
}

class SpringConfig(@JvmField val kind: Int)

class EffectConfig(@JvmField val kind: Int)

class TransitionTarget(@JvmField val label: String)

interface Spec : CoroutineContext.Element {
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = super.get(key)
    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = super.fold(initial, operation)
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = super.minusKey(key)
    override fun plus(context: CoroutineContext): CoroutineContext = super.plus(context)
}

interface Key : CoroutineContext.Key<CoroutineContext.Element>

object SpecKeys {
    @JvmField val DEFAULT: Key = object : Key {}
}

interface TimingSpec {
    fun getFadeInDuration(): Long
    fun getFadeOutDuration(): Long
    fun getDamping(): Float
    fun getDelay(): Long
}
