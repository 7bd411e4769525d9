/*
 * Tests how BaseUtilsKt.findNextFocus follows a user-set next-focus-forward id inside a tree
 * bounded by a given root, in both directions, plus one findInTree call. The fields build the same
 * tree for every test: root holds two FrameLayouts, left with a view of id 1 and right with a view
 * of id 3. JUnit makes a new instance per test, so no change leaks between tests. The direction
 * values 2, 1 and 17 match View.FOCUS_FORWARD, FOCUS_BACKWARD and FOCUS_LEFT.
 */
package dev.garsato.pi;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** user-set next focus over a view tree. */
@RunWith(RobolectricTestRunner.class)
public class FocusSearchTest {
    /**
     * Fields initialize in order, so root must come first: group and view read its context.
     */
    private final LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
    private final FrameLayout left = group();
    private final FrameLayout right = group();
    private final View from = view(left, 1);
    private final View target = view(right, 3);

    private FrameLayout group() {
        FrameLayout group = new FrameLayout(root.getContext());
        root.addView(group);
        return group;
    }

    private View view(FrameLayout parent, int id) {
        View v = new View(root.getContext());
        v.setId(id);
        parent.addView(v);
        return v;
    }

    @Test
    public void forwardAndBackwardFollowTheForwardId() {
        from.setNextFocusForwardId(3);
        assertSame(target, BaseUtilsKt.findNextFocus(from, root, 2));
        // Backward from target finds from, the view whose forward id names target's id.
        assertSame(from, BaseUtilsKt.findNextFocus(target, root, 1));
    }

    @Test
    public void nearestAncestorWinsAndRootBoundsTheSearch() {
        from.setNextFocusForwardId(3);
        // A second id-3 view under left, from's own parent, is found ahead of the one under right.
        View near = view(left, 3);
        assertSame(near, BaseUtilsKt.findNextFocus(from, root, 2));
        left.removeView(near);
        // With left as the root, right's id-3 view lies outside the search.
        assertNull(BaseUtilsKt.findNextFocus(from, left, 2));
        assertNull(BaseUtilsKt.findInTree(root, new IdViewMatcher(3, 1), right));
    }

    @Test
    public void noIdNoForwardIdOrOtherDirectionGiveNull() {
        assertNull(BaseUtilsKt.findNextFocus(from, root, 2));
        from.setNextFocusForwardId(3);
        assertNull(BaseUtilsKt.findNextFocus(from, root, 17));
        target.setId(View.NO_ID);
        // A view without an id cannot be named by any forward id.
        assertNull(BaseUtilsKt.findNextFocus(target, root, 1));
    }
}
