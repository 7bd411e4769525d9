/*
 * Composable content lambda that checks the composer's change flags before running its body. When
 * it runs, it builds a ScaffoldBody, wraps it in a keyed ComposableLambda and hands that to the
 * key lambda. Every constructor value except key goes unchanged into ScaffoldBody, so this class
 * adds only the skip check and the wrapping.
 */
package dev.garsato.pi;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class ScaffoldContent extends Lambda implements Function2 {
    public final ColorSet colors;
    public final ShapeSet shapes;
    public final ScrollStateHolder scrollState;
    public final NavigationState navigation;
    public final int index;
    public final int count;
    public final ItemList items;
    public final ListStateHolder listState;
    public final Overscroll overscroll;
    public final ColorValue leadingColor;
    public final ColorValue trailingColor;
    public final ColorValue borderColor;
    public final ColorValue contentColor;
    public final AnimationSpec animationSpec;
    public final ShapeSpec shape;
    public final boolean enabled;
    public final Function1 onClick;
    public final ComposableLambda key;

    public ScaffoldContent(ComposableLambda key, ScrollStateHolder scrollState, NavigationState navigation,
                    int index, int count, ItemList items, ListStateHolder listState,
                    Overscroll overscroll, ColorValue leadingColor, ColorValue trailingColor,
                    ColorValue borderColor, ColorValue contentColor, AnimationSpec animationSpec,
                    ShapeSpec shape, boolean enabled,
                    Function1 onClick, ColorSet colors, ShapeSet shapes) {
        // Declares arity 2, which matches invoke's two parameters, the composer and the flags.
        super(2);
        this.key = key;
        this.scrollState = scrollState;
        this.navigation = navigation;
        this.index = index;
        this.count = count;
        this.items = items;
        this.listState = listState;
        this.overscroll = overscroll;
        this.leadingColor = leadingColor;
        this.trailingColor = trailingColor;
        this.borderColor = borderColor;
        this.contentColor = contentColor;
        this.animationSpec = animationSpec;
        this.shape = shape;
        this.enabled = enabled;
        this.onClick = onClick;
        this.colors = colors;
        this.shapes = shapes;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        Composer c = (Composer) composer;
        int flags = ((Number) changed).intValue();
        // Passes flags & 1 through as is. The second argument is false only when the low two bits
        // equal 2, so flags 2 give false and flags 3 give true.
        if (c.shouldExecute(flags & 1, (flags & 3) != 2)) {
            // A new ScaffoldBody is built on each executing pass and captures the current field
            // values.
            ComposableLambda body = ComposableLambdas.composableLambda(-1835647873,
                    new ScaffoldBody(scrollState, navigation,
                            index, count, items, listState, overscroll,
                            leadingColor, trailingColor,
                            borderColor, contentColor,
                            animationSpec, shape, enabled,
                            onClick, colors, shapes), c);
            key.invoke(body, c, 6);
        } else {
            // No body is built on this path; both paths return Unit.
            c.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
