package dev.garsato.pi;

import static org.junit.Assert.*;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import org.junit.Test;

/** J15: material cards through the composer stand-in. */
public class SurfacesTest {
    private final Composer composer = new Composer();
    private final ShapeSpec shape = new ShapeSpec() {};
    private final UiModifier modifier = new UiModifier() {};
    private final SurfaceColors colors = new SurfaceColors(1L, 2L, 3L, 4L);
    private final SurfaceElevation elevation = new SurfaceElevation(1f, 2f, 3f, 4f, 5f, 6f);
    private final StrokeBorder border = new StrokeBorder(2f, new SolidColorBrush(5L));
    private final Function0<Unit> onClick = () -> Unit.INSTANCE;
    private int runs;
    private final ComposableLambda content = new ComposableLambda(7, true,
            (Function3<Object, Object, Object, Object>) (scope, c, changed) -> {
                runs++;
                return Unit.INSTANCE;
            });

    private SurfaceNode last() {
        return (SurfaceNode) composer.nodes.get(composer.nodes.size() - 1);
    }

    private SurfaceNode card(boolean enabled) {
        BaseUtilsKt.SurfaceCard(onClick, modifier, enabled, shape, colors, elevation, border, content, composer, 0);
        return last();
    }

    @Test
    public void defaultCardsTakeThePaletteAndAnEnabledOutline() {
        ColorPalette palette = new ColorPalette();
        BaseUtilsKt.SurfaceCardWithDefaults(onClick, modifier, true, shape, colors, elevation, border, content, composer, 0);
        SurfaceNode clickable = last();
        BaseUtilsKt.PlainSurfaceCardWithDefaults(modifier, shape, colors, elevation, border, content, composer, 0);
        SurfaceNode plain = last();
        for (SurfaceNode node : new SurfaceNode[] {clickable, plain}) {
            assertSame(BaseModifier.Instance, node.modifier);
            assertEquals(palette.surface, node.color);
            assertEquals(palette.onSurface, node.contentColor);
            assertEquals(0f, node.shadowElevation, 0f);
            assertEquals(palette.outlineVariant, ((SolidColorBrush) node.border.brush).color);
        }
        assertSame(onClick, clickable.onClick);
        assertNull(plain.onClick);
        assertEquals(2, runs);
    }

    @Test
    public void disabledCardUsesDisabledColoursAndElevation() {
        SurfaceNode enabled = card(true);
        assertEquals(1L, enabled.color);
        assertEquals(2L, enabled.contentColor);
        assertEquals(1f, enabled.shadowElevation, 0f);
        SurfaceNode disabled = card(false);
        assertFalse(disabled.enabled);
        assertEquals(3L, disabled.color);
        assertEquals(4L, disabled.contentColor);
        assertEquals(6f, disabled.shadowElevation, 0f);
    }

    @Test
    public void unchangedCardSkipsAndItsRestarterRunsItAgain() {
        card(true);
        composer.skipping = true;
        card(true);
        assertEquals(1, composer.nodes.size());
        assertEquals(1, runs);
        card(false);
        assertEquals(2, runs);
        composer.skipping = false;
        composer.scopes.get(0).updateBlock.invoke(composer, 1);
        assertEquals(3, runs);
        assertFalse(last().enabled);
    }

    @Test
    public void localsFallBackToDefaultsAndMergeWhenOverridableOrNew() {
        Function0<Object> unset = () -> "unset";
        LocalKey a = new LocalKey(unset), b = new LocalKey(unset), c = new LocalKey(unset);
        PersistentLocals old = BaseUtilsKt.mergeCompositionLocals(new ProvidedLocal[] {new ProvidedLocal(a, "a1", false),
                new ProvidedLocal(b, "b1", false)}, PersistentLocals.Empty, PersistentLocals.Empty);
        PersistentLocals merged = BaseUtilsKt.mergeCompositionLocals(new ProvidedLocal[] {new ProvidedLocal(a, "a2", false),
                new ProvidedLocal(b, "b2", true), new ProvidedLocal(c, "c2", false)}, old, old);
        assertEquals(List.of("unset", "b2", "c2"), List.of(BaseUtilsKt.readCompositionLocal(merged, a),
                BaseUtilsKt.readCompositionLocal(merged, b), BaseUtilsKt.readCompositionLocal(merged, c)));
    }
}
