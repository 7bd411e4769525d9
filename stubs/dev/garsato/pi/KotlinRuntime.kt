// Stands in for kotlin-stdlib and kotlinx.serialization internals: Function0, the platform Random, a primitive array builder.
package dev.garsato.pi

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.Random

interface Producer : () -> Any?

abstract class AbstractPlatformRandom : Random() {
    abstract val impl: java.util.Random

    override fun nextBits(bitCount: Int): Int = impl.nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)

    /**
     * Only nextBits and nextInt() reach impl here; kotlin's AbstractPlatformRandom also passes
     * nextLong, nextDouble and the rest.
     */
    override fun nextInt(): Int = impl.nextInt()
}

class FallbackThreadLocalRandom : AbstractPlatformRandom() {
    private val local = ThreadLocal.withInitial { java.util.Random() }

    override val impl: java.util.Random get() = local.get()
}

class PlatformThreadLocalRandom : AbstractPlatformRandom() {
    override val impl: java.util.Random get() = ThreadLocalRandom.current()
}

abstract class ArrayBuffer {
    abstract fun toArray(): Any

    abstract fun ensureCapacity(requiredCapacity: Int)

    abstract fun getSize(): Int
}
