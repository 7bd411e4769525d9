// Stands in for Compose UI internals: layout nodes and vectors, measure scopes, modifier nodes, paragraphs, edit commands, view focus predicates.
package dev.garsato.pi

import android.view.View

/** Compose's MutableVector: `content` holds the first `size` items. */
class ItemVector(capacity: Int = 16) {
    @JvmField var content: Array<Any?> = arrayOfNulls(capacity)
    @JvmField var size = 0

    fun add(item: Any?) {
        if (size == content.size) content = content.copyOf(maxOf(16, size * 2))
        content[size++] = item
    }
}

/** MutableVector.asMutableList() over a node's children. */
class ChildNodeList(@JvmField val vector: ItemVector) : AbstractList<Any?>() {
    override val size: Int get() = vector.size

    override fun get(index: Int): Any? = vector.content[index]
}

/** The measure-pass delegate a child offers to its parent's measure policy. */
class NodeMeasurable(node: UiNode, lookahead: Boolean)

/** Engine stand-in for LayoutNode: a parent link, children and its two measure-pass delegates. */
open class UiNode {
    private val children = ItemVector()
    private val measureDelegate = NodeMeasurable(this, false)
    private val lookaheadDelegate = NodeMeasurable(this, true)
    private var parent: UiNode? = null

    fun insert(child: UiNode) {
        child.parent = this
        children.add(child)
    }

    fun parentNode(): UiNode? = parent

    fun childNodes(): ChildNodeList = ChildNodeList(children)

    fun measurable(): Any? = measureDelegate

    fun lookaheadMeasurable(): Any? = lookaheadDelegate

    @JvmField val layoutDelegate = LayoutDelegate()
    @JvmField val nodeChain = NodeChain()
    @JvmField var semanticsId = 0
    @JvmField var semantics: SemanticsConfig? = null

    fun semanticsConfiguration(): SemanticsConfig? = semantics
}

enum class LayoutStage { Measuring, LookaheadMeasuring, LayingOut, LookaheadLayingOut, Idle }

class LayoutDelegate {
    @JvmField var layoutState = LayoutStage.Idle
}

/** The outermost coordinator of a node's modifier chain; transparent when its alpha is 0. */
class OuterCoordinator {
    @JvmField var alpha = 1f

    fun isTransparent(): Boolean = alpha == 0f
}

class NodeChain {
    @JvmField val outerCoordinator = OuterCoordinator()
}

interface MeasureScopeBase

/** The measure scope of a node's coordinator. */
class NodeMeasureScope(private val node: UiNode) : MeasureScopeBase {
    fun layoutNode(): UiNode = node
}

interface NodeOwner {
    fun requestRefresh()
}

/** Modifier.Node, attached to an owner while its layout node is attached. */
open class ModifierNode {
    @JvmField var owner: NodeOwner? = null
}

fun requireOwner(node: ModifierNode): NodeOwner =
    node.owner ?: throw IllegalStateException("This node does not have an owner.")

interface DrawBrush

class SolidColorBrush(@JvmField val color: Long) : DrawBrush

class ShadowSpec

class DecorationSpec

class StrokeSpec

/** A laid-out paragraph that paints itself onto a canvas. */
interface TextParagraph {
    fun paint(canvas: DrawCanvas, brush: DrawBrush, alpha: Float, shadow: ShadowSpec, decoration: DecorationSpec, drawStyle: StrokeSpec)

    fun height(): Float
}

class ParagraphEntry(@JvmField val paragraph: TextParagraph)

class ParagraphGroup(@JvmField val paragraphInfos: List<ParagraphEntry>)

interface EditCommand

class SetSelectionCommand(@JvmField val start: Int, end: Int) : EditCommand

/** DeleteSurroundingTextCommand: deletes lengthBefore chars before the selection and lengthAfter after it. */
class DeleteSurroundingCommand(@JvmField val lengthBefore: Int, @JvmField val lengthAfter: Int) : EditCommand

class EditCommandBatch(@JvmField val commands: Array<EditCommand>) : EditCommand

interface EditCommandSink {
    fun submit(command: EditCommand)
}

/** CommitTextCommand(text, newCursorPosition). */
class TextInsertCommand(newCursorPosition: Int, @JvmField val text: String) : EditCommand

interface ViewMatcher {
    fun matches(view: View): Any?
}

/** Matches the view with the given id (kind 1 of the framework's predicates). */
class IdViewMatcher(@JvmField val id: Int, kind: Int) : ViewMatcher {
    override fun matches(view: View): Any? = view.id == id
}
