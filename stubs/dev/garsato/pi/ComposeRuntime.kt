// Stands in for the Compose runtime: composer, composable lambdas and snapshot state holders.
package dev.garsato.pi

typealias ComposableBlock = ComposableLambda

open class Composer {
    @JvmField var skipping = false

    fun shouldExecute(flags: Int, parametersChanged: Boolean): Boolean = parametersChanged || !skipping

    /**
     * Empty, unlike Compose's, which moves past the group's remaining slots; here the cursor stays
     * where it is.
     */
    fun skipToGroupEnd() {}

    /** Emitted nodes, in order (the applier's side). */
    @JvmField val nodes = ArrayList<Any?>()
    private val groups = HashMap<String, SlotGroup>()
    private val open = ArrayList<Pair<String, SlotGroup>>()

    /** A group's slots, read in order on each pass; a group is found again by its key path. */
    private class SlotGroup {
        val slots = ArrayList<Any?>()
        val seen = HashMap<Int, Int>()
        var cursor = 0
        var scope: RestartScope? = null
    }

    /**
     * Groups are found by key path with a per-parent count, not by slot-table position: a second
     * key-5 sibling under "/100#1" gets the path "/100#1/5#2".
     */
    private fun startGroup(key: Int) {
        val parent = open.lastOrNull()
        val n = parent?.second?.seen?.merge(key, 1, Int::plus) ?: 1
        val path = (parent?.first ?: "") + "/" + key + "#" + n
        val group = groups.getOrPut(path) { SlotGroup() }
        group.cursor = 0
        group.seen.clear()
        open.add(path to group)
    }

    private fun endGroup(): SlotGroup = open.removeAt(open.size - 1).second

    private fun next(value: Any?): Any? {
        val g = open.last().second
        val old = if (g.cursor < g.slots.size) g.slots.set(g.cursor, value) else ComposerSentinel.Empty.also { g.slots.add(value) }
        g.cursor++
        return old
    }

    fun startRestartGroup(key: Int) = startGroup(key)

    /** Restart scopes in the order their groups first ended; the host re-runs their blocks. */
    @JvmField val scopes = ArrayList<RestartScope>()

    /**
     * Unlike Compose, which gives null when the group read no state, this always gives a scope,
     * and the same one on each pass for a path.
     */
    fun endRestartGroup(): RestartScope? = endGroup().let { it.scope ?: RestartScope().also { s -> it.scope = s; scopes.add(s) } }

    fun startReplaceGroup(key: Int) = startGroup(key)

    fun endReplaceGroup(unused: Boolean) { endGroup() }

    fun startDefaults() = startGroup(-127)

    fun endDefaults() { endGroup() }

    fun defaultsInvalid(): Boolean = !skipping

    fun changed(value: Any?): Boolean = next(value) != value

    fun changedInstance(value: Any?): Boolean = next(value) !== value

    fun changedFlag(value: Boolean): Boolean = next(value) != value

    fun rememberedValue(): Any? {
        val g = open.last().second
        if (g.cursor >= g.slots.size) g.slots.add(ComposerSentinel.Empty)
        return g.slots[g.cursor++]
    }

    fun updateRememberedValue(value: Any?) {
        val g = open.last().second
        g.slots[g.cursor - 1] = value
    }

    fun emit(node: Any?) { nodes.add(node) }

    /** The composition locals in scope; a key absent from them reads its default. */
    @JvmField var locals: PersistentLocals = PersistentLocals.Empty

    fun consume(key: LocalKey): Any? = ((locals.get(key) ?: key.defaultHolder()) as LocalValueHolder).readValue(locals)
}

/** Composer.Empty: the value of a slot not yet written. */
object ComposerSentinel {
    @JvmField val Empty = Any()
}

/** A restart group's scope: `updateBlock` re-runs the group with a composer and changed flags. */
class RestartScope {
    @JvmField var updateBlock: ((Composer, Int) -> Unit)? = null
}

/**
 * key and tracked are ignored; unlike Compose's, invoking opens no restart group and only calls
 * `block`.
 */
class ComposableLambda(key: Int, tracked: Boolean, @JvmField var block: Any?) :
    (Any?, Any?) -> Any?, (Any?, Any?, Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Any?, changed: Any?): Any? =
        (block as (Any?, Any?) -> Any?).invoke(composer, changed)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, composer: Any?, changed: Any?): Any? =
        (block as (Any?, Any?, Any?) -> Any?).invoke(p1, composer, changed)
}

object ComposableLambdas {
    @JvmStatic fun composableLambda(key: Int, block: Any, composer: Composer): ComposableLambda =
        ComposableLambda(key, true, block)
}

object ComposableBlocks {
    @JvmField val EMPTY: (Any?, Any?, Any?) -> Any? = { _, _, _ -> Unit }
}

/**
 * A plain volatile field: unlike mutableStateOf, reads are not observed and writes invalidate
 * nothing.
 */
open class MutableState(value: Any?) : ValueState {
    @Volatile override var value: Any? = value
}

interface ValueState {
    val value: Any?
}

class EntryList : java.util.ArrayList<Any?>()

object StateFactory {
    @JvmStatic fun mutableOf(value: Any?): MutableState = MutableState(value)

    @JvmStatic fun startIfIdle(calculation: () -> Any?): LazyValue = object : LazyValue {
        override fun getValue(): Any? = calculation()
    }
}

class FloatState(value: Float) {
    @Volatile var floatValue: Float = value
}

class LongState(value: Long) {
    @Volatile var longValue: Long = value

    fun set(value: Long) { longValue = value }
}

/** A ComposableSingletons body `(composer, changed) -> Unit`; it emits its index as the content it shows. */
class IndexedFunction(@JvmField val index: Int, flags: Byte) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        val c = composer as Composer
        if (((changed as Int) and 3) == 2 && c.skipping) c.skipToGroupEnd() else c.emit(index)
        return Unit
    }
}

interface LocalMap

interface LocalValueHolder {
    fun readValue(map: PersistentLocals): Any?
}

class StaticLocalHolder(@JvmField val value: Any?) : LocalValueHolder {
    override fun readValue(map: PersistentLocals): Any? = value
}

/** CompositionLocal: its default comes from a factory; provided values are held statically. */
open class LocalKey(defaultFactory: () -> Any?) {
    private val default = lazy(defaultFactory)
    private val defaultHolder = object : LocalValueHolder {
        override fun readValue(map: PersistentLocals): Any? = default.value
    }

    fun defaultHolder(): LocalValueHolder = defaultHolder

    open fun updatedHolder(provided: ProvidedLocal, previous: LocalValueHolder?): LocalValueHolder =
        StaticLocalHolder(provided.value)
}

class ProvidedLocal(@JvmField val key: LocalKey, @JvmField val value: Any?, @JvmField val canOverride: Boolean)

class PersistentLocals(internal val holders: Map<LocalKey, LocalValueHolder>) : LocalMap {
    fun get(key: LocalKey): Any? = holders[key]

    fun containsKey(key: LocalKey): Boolean = holders.containsKey(key)

    companion object {
        @JvmField val Empty = PersistentLocals(emptyMap())
    }
}

class PersistentLocalsBuilder(base: PersistentLocals) {
    private val holders = HashMap(base.holders)

    fun put(key: LocalKey, holder: LocalValueHolder) {
        holders[key] = holder
    }

    fun build(): PersistentLocals = PersistentLocals(holders)
}
