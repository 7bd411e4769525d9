// Stands in for Compose Material 3 surfaces and card defaults (CardColors, CardElevation, Surface, OutlinedCard tokens) and their Modifier/Shape/BorderStroke types.
package dev.garsato.pi

typealias ClickHandler = () -> Unit

interface UiModifier

object BaseModifier : UiModifier {
    @JvmField val Instance: UiModifier = this
}

typealias SurfaceShape = ShapeSpec

class DpValue(@JvmField val value: Float)

class StrokeBorder(width: Float, @JvmField val brush: DrawBrush)

class SurfaceColors(
    @JvmField val containerColor: Long,
    @JvmField val contentColor: Long,
    @JvmField val disabledContainerColor: Long,
    @JvmField val disabledContentColor: Long
)

class MutableInteractions

class SurfaceElevation(
    @JvmField val defaultElevation: Float,
    pressedElevation: Float,
    focusedElevation: Float,
    hoveredElevation: Float,
    draggedElevation: Float,
    @JvmField val disabledElevation: Float
) {
    /** No interaction is ever emitted here, so an enabled card has its default elevation. */
    fun shadowElevation(enabled: Boolean, interactions: MutableInteractions?, composer: Composer, changed: Int): MutableState =
        MutableState(DpValue(if (enabled) defaultElevation else disabledElevation))
}

/** The layout column the card puts its content in. */
object ColumnScope

/** The body of a card's surface: its content in a column (kind 1 clickable card, 0 plain card). */
class ContentWrapper(@JvmField val content: ComposableBlock, kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, changed: Any?): Any? = content.invoke(ColumnScope, composer, 6)
}

/** What a Surface emits: the layout node with its background, border, shadow and click handling. */
class SurfaceNode(
    @JvmField val onClick: ClickHandler?,
    @JvmField val modifier: UiModifier,
    @JvmField val enabled: Boolean,
    shape: SurfaceShape,
    @JvmField val color: Long,
    @JvmField val contentColor: Long,
    tonalElevation: Float,
    @JvmField val shadowElevation: Float,
    @JvmField val border: StrokeBorder?
)

fun ClickableSurface(
    onClick: ClickHandler, modifier: UiModifier, enabled: Boolean, shape: SurfaceShape, color: Long, contentColor: Long,
    tonalElevation: Float, shadowElevation: Float, border: StrokeBorder?, interactions: MutableInteractions,
    content: ComposableBlock, composer: Composer, changed: Int, changed1: Int
) {
    composer.emit(SurfaceNode(onClick, modifier, enabled, shape, color, contentColor, tonalElevation, shadowElevation, border))
    content.invoke(composer, 0)
}

fun StaticSurface(
    modifier: UiModifier, shape: SurfaceShape, color: Long, contentColor: Long, tonalElevation: Float,
    shadowElevation: Float, border: StrokeBorder?, content: ComposableBlock, composer: Composer, changed: Int, changed1: Int
) {
    composer.emit(SurfaceNode(null, modifier, true, shape, color, contentColor, tonalElevation, shadowElevation, border))
    content.invoke(composer, 0)
}

enum class ColorRole { Surface }

/** The light baseline ColorScheme's colours that cards read (packed sRGB), and its cached card colours. */
class ColorPalette(
    @JvmField val surface: Long = 0xFFFEF7FFL shl 32,
    @JvmField val onSurface: Long = 0xFF1D1B20L shl 32,
    @JvmField val outline: Long = 0xFF79747EL shl 32,
    @JvmField val outlineVariant: Long = 0xFFCAC4D0L shl 32
) {
    @JvmField var cachedSurfaceColors: SurfaceColors? = null
}

/** OutlinedCardTokens: container colour role and elevations in dp. */
object SurfaceTokens {
    @JvmField val ContainerColor = ColorRole.Surface
    const val ContainerElevation = 0f
    const val DraggedElevation = 6f
    const val DisabledElevation = 0f
}

fun colorFor(palette: ColorPalette, role: ColorRole): Long = when (role) {
    ColorRole.Surface -> palette.surface
}

/** Color.Unspecified (16) for a background the palette has no content colour for. */
fun contentColorFor(palette: ColorPalette, background: Long): Long =
    if (background == palette.surface) palette.onSurface else 16L

/** Color.copy(alpha) of a packed sRGB colour. */
fun withAlpha(alpha: Float, color: Long): Long =
    (color and 0x00FFFFFFFFFFFFFFL) or ((alpha * 255f + 0.5f).toInt().toLong() shl 56)

/** LocalColorScheme, whose default is the light baseline scheme. */
object Palettes {
    @JvmField val LocalPalette = LocalKey { ColorPalette() }
}

/** CardDefaults.outlinedCardBorder(enabled): bit 0 of `defaults` leaves enabled at its default, true. */
fun outlineBorder(enabled: Boolean, composer: Composer, defaults: Int): StrokeBorder {
    val palette = composer.consume(Palettes.LocalPalette) as ColorPalette
    val color = if (enabled || (defaults and 1) != 0) palette.outlineVariant else withAlpha(0.12f, palette.outline)
    return StrokeBorder(1f, SolidColorBrush(color))
}
