/*
 * Robolectric tests of four things: EdgeInsets combining and conversion, SideSheet translation and
 * alpha per side, SyncAction changes to a sheet's mode and its dismiss callback, and
 * PopupDismissListener forwarding a popup's dismissal.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import java.util.Map;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** edges, sheets and popups. */
@RunWith(RobolectricTestRunner.class)
public class EdgesAndSheetsTest {
    @Test
    public void insetsCombineSideBySide() {
        // Each side takes the smaller value, so (4, 10, 0, 2) and (6, 8, 3, 2) give (4, 8, 0, 2).
        EdgeInsets min = EdgeInsets.minOf(EdgeInsets.of(4, 10, 0, 2), EdgeInsets.of(6, 8, 3, 2));
        assertEquals(EdgeInsets.of(4, 8, 0, 2), min);
        // Insets that are all zero come back from a round trip through framework Insets as the
        // shared ZERO instance.
        assertSame(EdgeInsets.ZERO, EdgeInsets.fromInsets(EdgeInsets.of(0, 0, 0, 0).toInsets()));
    }

    @Test
    public void sheetMovesItsHostAlongItsSide() {
        SideSheet sheet = new SideSheet(4, 0xFF00FF00);
        View view = new View(RuntimeEnvironment.getApplication());
        sheet.state.host = new SheetHost(view);
        sheet.state.anchorX = 200;
        // The offset is the anchor times the hidden fraction: 200 times (1 - 0.25) gives 150, and
        // the host view's translation follows it.
        sheet.setTranslation(0.25f);
        assertEquals(150f, view.getTranslationX(), 0f);
        assertEquals(0xFF00FF00, ((ColorDrawable) sheet.state.background).getColor());
        view.setAlpha(0.3f);
        // An alpha of 1 leaves the view's own 0.3 in place, while 0.5 is applied to the view.
        sheet.setAlpha(1f);
        assertEquals(0.3f, view.getAlpha(), 0f);
        sheet.setAlpha(0.5f);
        assertEquals(0.5f, view.getAlpha(), 0f);
    }

    @Test
    public void sidesPickAxisAndSign() {
        // Each row holds the side, the expected x translation and the expected y translation. For
        // side 2, 80 times 0.75 gives -60 on y.
        int[][] cases = {{1, -150, 0}, {2, 0, -60}, {8, 0, 60}};
        for (int[] c : cases) {
            SideSheet sheet = new SideSheet(c[0], 0);
            sheet.state.anchorX = 200;
            sheet.state.anchorY = 80;
            sheet.setTranslation(0.25f);
            assertEquals(c[1], sheet.state.translationX, 0f);
            assertEquals(c[2], sheet.state.translationY, 0f);
            // A color of 0 gives no background drawable, whereas 0xFF00FF00 gave a ColorDrawable.
            assertNull(sheet.state.background);
        }
        // Side 5 is not one of the accepted sides and is rejected at construction.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new SideSheet(5, 0));
        assertEquals("Unexpected side: 5", e.getMessage());
    }

    /**
     * The map's entry for Hidden decides whether a move to Hidden is confirmed.
     */
    static SyncOwner sheet(SyncMode mode, boolean confirmHide) {
        return new SyncOwner(new SyncState(Map.of(SyncMode.Hidden, confirmHide), new MutableState(mode)));
    }

    @Test
    public void sheetActionsFollowItsState() {
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined());
        int[] dismissed = {0};
        Producer dismiss = () -> ++dismissed[0];
        SyncOwner shown = sheet(SyncMode.Expanded, true);
        // With this argument order, an Expanded sheet whose hiding is confirmed moves to Hidden
        // and is dismissed once. When hiding is not confirmed, it stays Expanded and no dismissal
        // happens.
        new SyncAction(shown, scope, dismiss).invoke();
        assertEquals(SyncMode.Hidden, shown.state.mode.getValue());
        assertEquals(1, dismissed[0]);
        SyncOwner kept = sheet(SyncMode.Expanded, false);
        new SyncAction(kept, scope, dismiss).invoke();
        assertEquals(SyncMode.Expanded, kept.state.mode.getValue());
        assertEquals(1, dismissed[0]);

        // With the other argument order, an Expanded sheet is dismissed. PartiallyExpanded moves
        // to Expanded, and Hidden moves to PartiallyExpanded, neither of them calling dismiss.
        new SyncAction(sheet(SyncMode.Expanded, true), dismiss, scope).invoke();
        assertEquals(2, dismissed[0]);
        SyncOwner half = sheet(SyncMode.PartiallyExpanded, true);
        new SyncAction(half, dismiss, scope).invoke();
        assertEquals(SyncMode.Expanded, half.state.mode.getValue());
        SyncOwner hidden = sheet(SyncMode.Hidden, true);
        new SyncAction(hidden, dismiss, scope).invoke();
        assertEquals(SyncMode.PartiallyExpanded, hidden.state.mode.getValue());
        assertEquals(2, dismissed[0]);
    }

    @Test
    public void popupDismissalReachesItsHost() {
        // A real activity supplies the decor view that the popup is shown on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] dismissed = {false};
        PopupWindow popup = new PopupWindow(new View(activity), 10, 10);
        // The listener runs its action when the popup is dismissed, which sets the flag.
        popup.setOnDismissListener(new PopupDismissListener(() -> dismissed[0] = true));
        popup.showAtLocation(activity.getWindow().getDecorView(), 0, 0, 0);
        popup.dismiss();
        assertTrue(dismissed[0]);
    }
}
