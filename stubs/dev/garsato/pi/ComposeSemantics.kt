// Stands in for Compose UI semantics and autofill internals, text and handwriting-gesture helpers, and geometry formatting.
package dev.garsato.pi

import android.view.ViewStructure
import kotlin.math.abs
import kotlin.math.pow

/** AnnotatedString, plain text only. */
class AnnotatedText(@JvmField val text: String) : CharSequence by text {
    override fun toString() = text
}

/** Whitespace other than a line break. */
fun isWhitespaceCodePoint(codePoint: Int): Boolean = isSeparatorCodePoint(codePoint) && codePoint != '\n'.code

fun isSeparatorCodePoint(codePoint: Int): Boolean = Character.isWhitespace(codePoint) || codePoint == 0xA0

fun isPunctuationCodePoint(codePoint: Int): Boolean = when (Character.getType(codePoint).toByte()) {
    Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION, Character.END_PUNCTUATION,
    Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION, Character.OTHER_PUNCTUATION -> true
    else -> false
}

/** TextRange packed as start in the high 32 bits, end in the low 32 bits. */
fun textRange(start: Int, end: Int): Long = (start.toLong() shl 32) or (end.toLong() and 0xffffffffL)

fun rangeLength(range: Long): Int = abs((range and 0xffffffffL).toInt() - (range shr 32).toInt())

/** Prints with the given number of decimals, rounding half up: 2.25f gives "2.3". */
fun Float.toStringAsFixed(digits: Int = 1): String {
    if (isNaN()) return "NaN"
    if (isInfinite()) return if (this < 0f) "-Infinity" else "Infinity"
    val pow = 10f.pow(digits.coerceAtLeast(0))
    val shifted = this * pow
    val whole = shifted.toInt()
    val rounded = if (shifted - whole >= 0.5f) whole + 1 else whole
    return if (digits > 0) (rounded / pow).toString() else rounded.toString()
}

/** SemanticsPropertyKey; Text and ContentDescription lists concatenate when merged, other keys keep the parent's value. */
class SemanticsKey(@JvmField val name: String, private val concatenates: Boolean = false) {
    fun merge(parent: Any?, child: Any?): Any? =
        if (parent is List<*> && child is List<*> && concatenates) parent + child else parent ?: child

    override fun toString() = name
}

object SemanticsKeys {
    @JvmField val ContentDataType = SemanticsKey("ContentDataType")
    @JvmField val ContentDescription = SemanticsKey("ContentDescription", true)
    @JvmField val ContentType = SemanticsKey("ContentType")
    @JvmField val EditableText = SemanticsKey("EditableText")
    @JvmField val Focused = SemanticsKey("Focused")
    @JvmField val MaxTextLength = SemanticsKey("MaxTextLength")
    @JvmField val Password = SemanticsKey("Password")
    @JvmField val Role = SemanticsKey("Role")
    @JvmField val Selected = SemanticsKey("Selected")
    @JvmField val ToggleableState = SemanticsKey("ToggleableState")
    @JvmField val Disabled = SemanticsKey("Disabled")
    @JvmField val Text = SemanticsKey("Text", true)
}

object SemanticsActionKeys {
    @JvmField val OnClick = SemanticsKey("OnClick")
    @JvmField val OnLongClick = SemanticsKey("OnLongClick")
    @JvmField val RequestFocus = SemanticsKey("RequestFocus")
    @JvmField val SetText = SemanticsKey("SetText")
}

/**
 * MutableScatterMap's layout: `capacity` (2^n - 1) slots in keys/values and one control byte per slot in
 * metadata, 0x80 for empty, the hash's low 7 bits for a used slot, 0xFF as the sentinel after the last slot.
 */
class SemanticsProps(capacity: Int = 7) {
    @JvmField var keys = arrayOfNulls<Any?>(capacity)
    @JvmField var values = arrayOfNulls<Any?>(capacity)
    @JvmField var metadata = LongArray((capacity + 15) / 8) { -0x7f7f7f7f7f7f7f80L }
    private var size = 0

    init {
        control(capacity, 0xFF)
    }

    private fun control(slot: Int, byte: Int) {
        val shift = (slot and 7) shl 3
        metadata[slot shr 3] = (metadata[slot shr 3] and (0xFFL shl shift).inv()) or (byte.toLong() shl shift)
    }

    private fun isUsed(slot: Int) = (metadata[slot shr 3] ushr ((slot and 7) shl 3)) and 0xFFL < 0x80L

    private fun indexOf(key: Any): Int = keys.indices.firstOrNull { isUsed(it) && keys[it] == key } ?: -1

    operator fun get(key: Any): Any? = indexOf(key).let { if (it < 0) null else values[it] }

    operator fun set(key: Any, value: Any?) {
        val found = indexOf(key)
        if (found >= 0) {
            values[found] = value
            return
        }
        if (size == keys.size) {
            val old = SemanticsProps(keys.size * 2 + 1)
            forEach { k, v -> old[k] = v }
            keys = old.keys
            values = old.values
            metadata = old.metadata
        }
        var slot = (key.hashCode() and 0x7fffffff) % keys.size
        while (isUsed(slot)) slot = (slot + 1) % keys.size
        keys[slot] = key
        values[slot] = value
        control(slot, key.hashCode() and 0x7f)
        size++
    }

    fun forEach(action: (Any, Any?) -> Unit) {
        for (slot in keys.indices) if (isUsed(slot)) action(keys[slot]!!, values[slot])
    }
}

/** SemanticsConfiguration. */
class SemanticsConfig {
    @JvmField var props = SemanticsProps()
    @JvmField var isMergingDescendants = false
    @JvmField var isClearing = false

    operator fun set(key: SemanticsKey, value: Any?) {
        props[key] = value
    }

    fun copy(): SemanticsConfig = SemanticsConfig().also { copy ->
        copy.isMergingDescendants = isMergingDescendants
        copy.isClearing = isClearing
        props.forEach { k, v -> copy.props[k] = v }
    }

    fun mergeChild(child: SemanticsConfig) = child.props.forEach { k, v ->
        (k as SemanticsKey).merge(props[k], v)?.let { props[k] = it }
    }
}

class ContentDataKind(dataType: Int)

enum class ToggleMark { On, Off, Indeterminate }

/** Autofill ContentType: its autofill hints. */
class ContentKind(@JvmField val hints: Array<String>)

object ContentKinds {
    @JvmField val Password = ContentKind(arrayOf(android.view.View.AUTOFILL_HINT_PASSWORD))
}

fun autofillHintsOf(kind: ContentKind): Array<String>? = kind.hints

/** Role; 4 is Tab. */
class NodeRole(@JvmField val value: Int)

fun classNameForRole(role: Int): String? = when (role) {
    0 -> "android.widget.Button"
    1 -> "android.widget.CheckBox"
    3 -> "android.widget.RadioButton"
    5 -> "android.widget.ImageView"
    6 -> "android.widget.Spinner"
    7 -> "android.widget.NumberPicker"
    else -> null
}

/** RectManager's rectangles of laid-out nodes by semantics id. */
class NodeRects {
    private val rects = HashMap<Int, IntArray>()

    fun update(id: Int, left: Int, top: Int, right: Int, bottom: Int) {
        rects[id] = intArrayOf(left, top, right, bottom)
    }

    fun invokeFor(id: Int, block: (Int, Int, Int, Int) -> Any?) {
        rects[id]?.let { block(it[0], it[1], it[2], it[3]) }
    }
}

/** The autofill manager's view of the layout: node bounds. */
class AutofillSession {
    @JvmField val callbacks = NodeRects()
}

/** The bounds callback of populateViewStructure: sets the structure's dimensions. */
class StructureCallback(kind: Int, @JvmField val structure: ViewStructure) : (Int, Int, Int, Int) -> Unit {
    override fun invoke(left: Int, top: Int, right: Int, bottom: Int) =
        structure.setDimens(left, top, 0, 0, right - left, bottom - top)
}
