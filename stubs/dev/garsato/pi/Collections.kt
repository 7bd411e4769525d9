// Stands in for kotlin-stdlib and androidx.collection internals: SetBuilder, ArraySet's arrays and search, reflective addSuppressed.
package dev.garsato.pi

import java.lang.reflect.Method

/** kotlin's SetBuilder: a set that refuses changes once it is read-only. */
class SetAccumulator : AbstractMutableSet<Any?>() {
    private val backing = LinkedHashSet<Any?>()
    @JvmField var isReadOnly = false

    fun ensureMutable() {
        if (isReadOnly) throw UnsupportedOperationException()
    }

    override val size: Int get() = backing.size

    override fun add(element: Any?): Boolean {
        ensureMutable()
        return backing.add(element)
    }

    override fun iterator(): MutableIterator<Any?> = object : MutableIterator<Any?> {
        private val it = backing.iterator()

        override fun hasNext() = it.hasNext()

        override fun next() = it.next()

        override fun remove() {
            ensureMutable()
            it.remove()
        }
    }

    companion object {
        @JvmField val Empty = SetAccumulator().also { it.isReadOnly = true }
    }
}

/** ArraySet's storage: items ordered by their sorted hashes. */
class HashedArraySet(@JvmField var hashes: IntArray, @JvmField var items: Array<Any?>, @JvmField var size: Int)

/** ContainerHelpers.binarySearch over the first `size` entries: the index, or the inverted insertion point. */
fun searchHashes(size: Int, value: Int, array: IntArray): Int {
    var lo = 0
    var hi = size - 1
    while (lo <= hi) {
        val mid = (lo + hi) ushr 1
        val midValue = array[mid]
        if (midValue < value) lo = mid + 1 else if (midValue > value) hi = mid - 1 else return mid
    }
    return lo.inv()
}

object SuppressedMethodHolder {
    @JvmField val method: Method? =
        Throwable::class.java.methods.find { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
}
