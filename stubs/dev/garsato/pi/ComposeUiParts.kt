// Stands in for Compose foundation/ui/material3 parts: lazy-list intervals, modal sheet state, autofill host, view translation, screen values.
package dev.garsato.pi

import android.content.Context
import android.util.LongSparseArray
import android.view.View
import android.view.translation.ViewTranslationResponse

class LazyInterval(@JvmField val keyLambda: Any?, @JvmField val itemLambda: Any?)

class Interval(@JvmField val startIndex: Int, @JvmField val size: Int, @JvmField val value: LazyInterval)

class IntervalList(private val intervals: List<Interval>) {
    @JvmField val size: Int = intervals.lastOrNull()?.let { it.startIndex + it.size } ?: 0

    fun get(index: Int): Interval {
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("Index $index, size $size")
        var low = 0
        var high = intervals.size - 1
        while (low < high) {
            val mid = (low + high + 1) ushr 1
            if (intervals[mid].startIndex <= index) low = mid else high = mid - 1
        }
        return intervals[low]
    }
}

class LazySlots(@JvmField val itemIntervals: IntervalList)

class LazyKeys

class PinnedItems(@JvmField val items: Any, @JvmField val start: Int)

data class PlaceholderItem(val index: Int)

interface Predicate {
    fun test(): Boolean
}

open class Item

class ItemHolder(@JvmField var item: Any?)

interface ItemChecker {
    fun matches(item: Item, index: Int): Boolean
}

enum class SyncMode { Hidden, Expanded, PartiallyExpanded }

class SyncState(@JvmField val preferences: Map<SyncMode, Boolean>, @JvmField val mode: MutableState)

class SyncOwner(@JvmField val state: SyncState)

class SyncJob(@JvmField val owner: SyncOwner, completion: kotlin.coroutines.Continuation<*>?, @JvmField val kind: Int) :
    (Any?, Any?) -> Any? {
    /**
     * Unlike SheetState's hide and expand calls, which animate the sheet, this sets the target
     * mode at once.
     */
    override fun invoke(scope: Any?, continuation: Any?): Any? {
        owner.state.mode.value = when (kind) {
            3 -> SyncMode.Hidden
            4 -> SyncMode.Expanded
            else -> SyncMode.PartiallyExpanded
        }
        return Unit
    }
}

class SyncCompletion(@JvmField val owner: SyncOwner, @JvmField val onDismiss: Producer, kind: Int) :
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (owner.state.mode.value == SyncMode.Hidden) onDismiss.invoke()
    }
}

interface PopupHost {
    fun onDismissed()
}

class AutofillServiceHolder(@JvmField val manager: Any?)

open class AutofillView(context: Context) : View(context)

class AutofillHost(@JvmField val service: AutofillServiceHolder, @JvmField val view: AutofillView)

class FontFamilyHolder {
    @JvmField val textSubstitutions = HashMap<Int, (String) -> Any?>()
}

object FontLoader {
    @JvmStatic fun applyFonts(holder: FontFamilyHolder, responses: LongSparseArray<*>) {
        for (i in 0 until responses.size()) {
            val text = (responses.valueAt(i) as? ViewTranslationResponse)?.getValue("android:text")?.text ?: continue
            holder.textSubstitutions[responses.keyAt(i).toInt()]?.invoke(text.toString())
        }
    }
}

class ColorSet
class ShapeSet
class ScrollStateHolder
class NavigationState
class ItemList
class ListStateHolder
class Overscroll
class ColorValue
interface AnimationSpec
interface ShapeSpec

class ScaffoldBody(
    scrollState: ScrollStateHolder?, navigation: NavigationState?,
    index: Int, count: Int, items: ItemList?,
    listState: ListStateHolder?, overscroll: Overscroll?,
    leadingColor: ColorValue?, trailingColor: ColorValue?,
    borderColor: ColorValue?, contentColor: ColorValue?,
    animationSpec: AnimationSpec?, shape: ShapeSpec?, enabled: Boolean,
    onClick: Function1<*, *>?, colors: ColorSet?, shapes: ShapeSet?,
) : (Any?, Any?) -> Any? {
    /**
     * An empty body: unlike a composable body, which emits its content, this ignores every
     * argument and emits nothing.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? = Unit
}

class LayoutConfig

interface Token

class SpacingValue(@JvmField val kind: Int)

abstract class ElapsedBase
