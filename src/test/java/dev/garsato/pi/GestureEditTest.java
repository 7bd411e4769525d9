/*
 * Tests applyDeleteRange, which turns a deleted character range into edit commands, and
 * performFallback for an InsertGesture. The delete helper replays the emitted batch on a
 * StringBuilder the way an editor would: place the cursor, then remove lengthBefore characters
 * before it and lengthAfter after it.
 */
package dev.garsato.pi;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.inputmethod.InsertGesture;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** the commands applied as an editor does. */
@RunWith(RobolectricTestRunner.class)
public class GestureEditTest {
    private static String delete(String text, int start, int end, boolean adjust) {
        StringBuilder out = new StringBuilder(text);
        // The range is packed into one long, with start in the high 32 bits and end in the low: 3
        // and 8 give (3 << 32) | 8.
        BaseUtilsKt.applyDeleteRange(((long) start << 32) | end, new AnnotatedText(text), adjust, command -> {
            EditCommand[] commands = ((EditCommandBatch) command).commands;
            int cursor = ((SetSelectionCommand) commands[0]).start;
            DeleteSurroundingCommand delete = (DeleteSurroundingCommand) commands[1];
            // Text after the cursor goes first, so removing it leaves the indices before the
            // cursor where they were.
            out.delete(cursor, cursor + delete.lengthAfter).delete(cursor - delete.lengthBefore, cursor);
        });
        return out.toString();
    }

    @Test
    public void deletingAWordBeforePunctuationTakesTheSpaceBeforeIt() {
        // With adjust, removing "there" from "hi there." also takes the space before it; without
        // adjust that space stays.
        assertEquals("hi.", delete("hi there.", 3, 8, true));
        assertEquals("hi .", delete("hi there.", 3, 8, false));
    }

    @Test
    public void whitespaceIsWidenedOnTheSideThatBordersPunctuationOrTheTextEnd() {
        // The space goes on the side away from the border: after "there" when ":" precedes it,
        // before the word at the text end or before ".", and with no such border one space goes.
        assertEquals("say:now", delete("say:there  now", 4, 9, true));
        assertEquals("hi", delete("hi there", 3, 8, true));
        assertEquals(".", delete("  b.", 2, 3, true));
        assertEquals("a b c", delete("a b x c", 4, 5, true));
    }

    @Test
    public void fallbackTextIsInsertedWhenGiven() {
        ArrayList<EditCommand> sent = new ArrayList<>();
        InsertGesture.Builder g = new InsertGesture.Builder().setInsertionPoint(new PointF()).setTextToInsert("x");
        // Without fallback text nothing is sent; with "fb" exactly one TextInsertCommand carrying
        // it is sent, and the return value changes from 3 to 5.
        assertEquals(3, BaseUtilsKt.performFallback(g.build(), sent::add));
        assertEquals(5, BaseUtilsKt.performFallback(g.setFallbackText("fb").build(), sent::add));
        assertEquals("fb", ((TextInsertCommand) sent.get(0)).text);
        assertEquals(1, sent.size());
    }
}
