// Stands in for the lambda classes kotlinc generates for BaseUtils.kt's cards and focus search (restart scopes, a view predicate).
package dev.garsato.pi

import android.view.View

/** The FOCUS_BACKWARD predicate: a view matches when its forward focus, searched from it, is `target`. */
class ViewPairMatcher(kind: Int, private val root: View, private val target: View) : ViewMatcher {
    override fun matches(view: View): Any? = findNextFocus(view, root, 2) === target
}

class SurfaceCardRestarter(
    private val onClick: ClickHandler, private val modifier: UiModifier, private val enabled: Boolean,
    private val shape: SurfaceShape, private val colors: SurfaceColors, private val elevation: SurfaceElevation,
    private val border: StrokeBorder, private val content: ComposableBlock, private val changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) =
        SurfaceCard(onClick, modifier, enabled, shape, colors, elevation, border, content, composer, changed or 1)
}

class SurfaceCardDefaultsRestarter(
    private val onClick: ClickHandler, private val modifier: UiModifier, private val enabled: Boolean,
    private val shape: SurfaceShape, private val colors: SurfaceColors, private val elevation: SurfaceElevation,
    private val border: StrokeBorder, private val content: ComposableBlock, private val changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) =
        SurfaceCardWithDefaults(onClick, modifier, enabled, shape, colors, elevation, border, content, composer, changed or 1)
}

class PlainSurfaceCardRestarter(
    private val modifier: UiModifier, private val shape: SurfaceShape, private val colors: SurfaceColors,
    private val elevation: SurfaceElevation, private val border: StrokeBorder, private val content: ComposableBlock,
    private val changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) =
        PlainSurfaceCard(modifier, shape, colors, elevation, border, content, composer, changed or 1)
}

class PlainSurfaceCardDefaultsRestarter(
    private val modifier: UiModifier, private val shape: SurfaceShape, private val colors: SurfaceColors,
    private val elevation: SurfaceElevation, private val border: StrokeBorder, private val content: ComposableBlock,
    private val changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) =
        PlainSurfaceCardWithDefaults(modifier, shape, colors, elevation, border, content, composer, changed or 1)
}
