/*
 * Checks small motion building blocks: the easing lookup table and its interpolation, and frame
 * collection in AnimatorBuilder. It also covers TransitionHolder's starting values,
 * LambdaFunction's argument conversion and CurveFunction's clamping in both directions. The last
 * checks are platform-dependent shared curves and a ScaleSpec found in a coroutine context.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.Dispatchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** motion values. */
@RunWith(RobolectricTestRunner.class)
public class MotionValuesTest {
    /**
     * A real Kotlin Lambda of arity 1 that keeps its argument and returns "done". LambdaFunction
     * refuses a plain Java lambda with ClassCastException, so this class is needed to pass one.
     */
    static final class Millis extends Lambda<Object> implements Function1<Object, Object> {
        Object seen;
        Millis() { super(1); }
        @Override public Object invoke(Object ms) { seen = ms; return "done"; }
    }

    @Test
    public void motionValuesFromTheirStarts() {
        float[] t = EasingTable.lookupTable;
        // Entries 0 to 100 sit 0.01 apart, so 0.255 falls between entries 25 and 26. velocity is
        // their slope, 100 times their difference, and value is entry 25 plus 0.005 of that slope.
        EasingPoint p = EasingTable.interpolate(0.255f);
        assertEquals(100 * (t[26] - t[25]), p.velocity, 1e-3);
        assertEquals(t[25] + 0.005f * p.velocity, p.value, 1e-5);

        AnimatorBuilder keys = new AnimatorBuilder();
        Frame frame = keys.addFrame(0.5f, 120);
        // After one frame at 120 the duration reads 300, and the frame is stored under its time
        // with the default easing.
        assertEquals(300, keys.duration);
        assertSame(frame, keys.entries.get(120));
        assertSame(Easings.DEFAULT, frame.easing);
        assertEquals(0.5f, frame.value);

        TransitionHolder fade = new TransitionHolder("fade");
        assertEquals("fade source", fade.source.label);
        assertEquals("fade target", fade.target.label);
        assertEquals(-1L, fade.targetEndNanos);
        assertEquals(0f, fade.fraction.getFloatValue(), 0f);
        assertEquals(1f, fade.scale.getFloatValue(), 0f);

        Millis inner = new Millis();
        // 2999999L reaches the inner function as the Long 2L, not 3L.
        assertEquals("done", new LambdaFunction(inner).invoke(2999999L));
        assertEquals(2L, inner.seen);

        assertEquals(400L, new FixedTiming().getFadeOutDuration());
    }

    @Test
    public void easingTableEndsAndClamps() {
        EasingPoint end = EasingTable.interpolate(1f);
        assertEquals(1f, end.value, 0f);
        // At input 1 the curve ends at value 1 with zero velocity; inputs past either end clamp,
        // to 1 above and to entry 0 below.
        assertEquals(0f, end.velocity, 0f);
        assertEquals(1f, EasingTable.interpolate(3f).value, 0f);
        float[] t = EasingTable.lookupTable;
        assertEquals(t[0], EasingTable.interpolate(-2f).value, 0f);
        // The table must rise strictly from each entry to the next.
        for (int i = 1; i <= 100; i++) assertTrue("rises at " + i, t[i] > t[i - 1]);
    }

    @Test
    public void curvesClampForwardOutputAndInverseInput() {
        // Forward doubles and inverse halves, both bounded to 0..1. forward(0.75) gives 1.5, which
        // is clamped to 1. inverse clamps its input first, so 3 becomes 1 and halves to 0.5, and
        // -3 becomes 0.
        CurveSpec spec = new CurveSpec(x -> x * 2, x -> x / 2, 0.0, 1.0);
        CurveFunction forward = new CurveFunction(spec, 0);
        CurveFunction inverse = new CurveFunction(spec, 1);
        assertEquals(0.5, forward.apply(0.25), 0);
        assertEquals(1.0, forward.apply(0.75), 0);
        assertEquals(0.5, inverse.apply(3), 0);
        assertEquals(0.0, inverse.apply(-3), 0);
        assertEquals(0.2, inverse.apply(0.4), 1e-12);
    }

    @Test
    public void sharedCurvesFollowThePlatform() {
        // The chosen curve kind depends on Platform.isHighEnd, while the spring configs keep fixed
        // kinds.
        assertEquals(Platform.isHighEnd ? 5 : 7, Curves.shortSpring.kind);
        assertEquals(Platform.isHighEnd ? 6 : 8, Curves.mediumEffect.kind);
        assertEquals(16, ((SpringConfig) Curves.shortSpring.config).kind);
        assertEquals(17, ((SpringConfig) Curves.mediumSpring.config).kind);
    }

    @Test
    public void framesAreKeptByTimeAndNonLambdasAreRefused() {
        AnimatorBuilder keys = new AnimatorBuilder();
        // A frame at an existing time replaces the earlier one.
        keys.addFrame(0f, 50);
        Frame later = keys.addFrame(1f, 50);
        assertEquals(1, keys.entries.size());
        assertSame(later, keys.entries.get(50));
        assertThrows(ClassCastException.class, () -> new LambdaFunction((Function1<Object, Object>) x -> x));
    }

    @Test
    public void scaleSpecIsFoundInAContext() {
        ScaleSpec half = () -> 0.5f;
        // ScaleSpec is a coroutine context element under SpecKeys.DEFAULT, so it can be fetched
        // from a combined context by that key.
        CoroutineContext context = Dispatchers.getUnconfined().plus(half);
        assertSame(SpecKeys.DEFAULT, half.getKey());
        assertEquals(0.5f, ((ScaleSpec) context.get(SpecKeys.DEFAULT)).getScale(), 0f);
    }
}
