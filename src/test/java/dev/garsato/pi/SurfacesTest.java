/*
 * Drives the card composables of BaseUtilsKt through the test Composer, which records each emitted
 * SurfaceNode and its restart scopes. The card tests check default styling, disabled colours and
 * elevation, skipping and restarting. Other tests cover composition-local merging, which dialog
 * back-stack entries InstallTask leaves in transition, and TaskDispatcher kinds that read brushes,
 * images, packed sizes, savers and saved-state registries. JUnit builds a new instance for each
 * test, so `runs` and the composer start fresh every time.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import android.graphics.Shader;
import android.os.Bundle;
import java.util.*;
import java.util.concurrent.CancellationException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** material cards through the composer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SurfacesTest {
    private final Composer composer = new Composer();
    private final ShapeSpec shape = new ShapeSpec() {};
    private final UiModifier modifier = new UiModifier() {};
    /**
     * Each slot holds a distinct number so assertions can show which one a node took. An enabled
     * card is expected to use colours 1 and 2 and shadow 1; a disabled card uses 3 and 4 and
     * shadow 6.
     */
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
        // The defaults variants must ignore the modifier, colours, elevation and border colour
        // passed in. Both nodes get BaseModifier.Instance, the palette's surface colours, zero
        // shadow and an outlineVariant outline.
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
        // Trace: the first card emits one node and runs its content (runs 1). With skipping on,
        // identical arguments emit nothing and leave runs at 1. Flipping enabled still runs the
        // content (runs 2).
        composer.skipping = true;
        card(true);
        assertEquals(1, composer.nodes.size());
        assertEquals(1, runs);
        card(false);
        assertEquals(2, runs);
        composer.skipping = false;
        // With skipping off, invoking the updateBlock of the first recorded scope runs the content
        // again (runs 3) and must leave a disabled node last.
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
        // Trace: a is already in old and its new entry carries false, so it is dropped and reads
        // its default. b's new entry carries true, and c is not in old, so both are taken. The
        // result reads unset, b2, c2.
        PersistentLocals merged = BaseUtilsKt.mergeCompositionLocals(new ProvidedLocal[] {new ProvidedLocal(a, "a2", false),
                new ProvidedLocal(b, "b2", true), new ProvidedLocal(c, "c2", false)}, old, old);
        assertEquals(List.of("unset", "b2", "c2"), List.of(BaseUtilsKt.readCompositionLocal(merged, a),
                BaseUtilsKt.readCompositionLocal(merged, b), BaseUtilsKt.readCompositionLocal(merged, c)));
    }

    @Test
    public void dialogEntriesInProgressOrPendingAreKept() {
        BackStackEntry a = new BackStackEntry(), b = new BackStackEntry(), c = new BackStackEntry();
        DialogEntryNavigator navigator = new DialogEntryNavigator();
        navigator.getNavigatorState().transitions.flow.setValue(Set.of(a, b));
        EntryList pending = new EntryList();
        pending.add(b);
        // a is in transition, and b is both in transition and pending. The task must leave exactly
        // {a, b} in transition, so c, which appears only in the state, is not added.
        new InstallTask(new MutableState(Set.of(a, b, c)), navigator, pending, null, 0).invoke(null, null);
        assertEquals(Set.of(a, b), navigator.getNavigatorState().transitions.flow.getValue());
    }

    private static Object run(int kind, Object payload) {
        return new TaskDispatcher(kind, payload).invoke();
    }

    @Test
    public void lambdaKindsReadBrushesImagesAndSizes() {
        Shader shader = new Shader();
        ShaderBrush brush = new ShaderBrush(shader);
        assertSame(shader, new TaskDispatcher(brush, 0L).invoke());
        ImageRequest image = new ImageRequest(null);
        assertSame(image, run(6, new AsyncImagePainter(new MutableState(image))));
        // Kind 28 must give null for these three packed sizes, two of which have one 32-bit half
        // zero. It must give the brush's shader once both halves hold 0x40800000.
        for (long packed : new long[] {9205357640488583168L, 0x40800000L, 0x40800000_00000000L}) assertNull(run(28, new ShaderBrushSpan(brush, new MutableState(new Size(packed)))));
        assertSame(shader, run(28, new ShaderBrushSpan(brush, new MutableState(new Size(0x40800000_40800000L)))));
    }

    @Test
    public void saverRegistryAndRecreatorKinds() {
        SaveableHolder entry = new SaveableHolder((scope, value) -> List.of(scope, value), null);
        // Kind 20 rejects a holder whose value is null. Once a value is set, it calls the holder's
        // function with the holder and that value.
        assertThrows(IllegalArgumentException.class, () -> run(20, entry));
        entry.value = "v";
        assertEquals(List.of(entry, "v"), run(20, entry));
        SavedStateRegistryController registry = new SavedStateRegistryController();
        // Kind 21 gives null while no provider is registered, and a non-empty Bundle once one is.
        assertNull(run(21, registry));
        registry.savedStateRegistry.providers.put("k", Bundle::new);
        assertFalse(((Bundle) run(21, registry)).isEmpty());
        LifecycleHandle lifecycle = new LifecycleHandle(null);
        // After kind 23 takes this owner, moving its lifecycle straight from the initial state to
        // ON_DESTROY throws AssertionError. On a second owner, ON_CREATE followed by ON_START goes
        // through.
        run(23, (SavedStateRegistryOwner) () -> lifecycle);
        assertThrows(AssertionError.class, () -> lifecycle.handleLifecycleEvent(LifecycleEvent.ON_DESTROY));
        LifecycleHandle created = new LifecycleHandle(null);
        run(23, (SavedStateRegistryOwner) () -> created);
        created.handleLifecycleEvent(LifecycleEvent.ON_CREATE);
        created.handleLifecycleEvent(LifecycleEvent.ON_START);
    }
}
