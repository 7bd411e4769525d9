package dev.garsato.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: edges, sheets and popups. */
@RunWith(RobolectricTestRunner.class)
public class EdgesAndSheetsTest {
    @Test
    public void insetsCombineSideBySide() {
        EdgeInsets min = EdgeInsets.minOf(EdgeInsets.of(4, 10, 0, 2), EdgeInsets.of(6, 8, 3, 2));
        assertEquals(EdgeInsets.of(4, 8, 0, 2), min);
        assertSame(EdgeInsets.ZERO, EdgeInsets.fromInsets(EdgeInsets.of(0, 0, 0, 0).toInsets()));
    }
}
