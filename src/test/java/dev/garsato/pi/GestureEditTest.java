package dev.garsato.pi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J10: the commands applied as an editor does. */
public class GestureEditTest {
    private static String delete(String text, int start, int end, boolean adjust) {
        StringBuilder out = new StringBuilder(text);
        BaseUtilsKt.applyDeleteRange(((long) start << 32) | end, new AnnotatedText(text), adjust, command -> {
            EditCommand[] commands = ((EditCommandBatch) command).commands;
            int cursor = ((SetSelectionCommand) commands[0]).start;
            DeleteSurroundingCommand delete = (DeleteSurroundingCommand) commands[1];
            out.delete(cursor, cursor + delete.lengthAfter).delete(cursor - delete.lengthBefore, cursor);
        });
        return out.toString();
    }

    @Test
    public void deletingAWordBeforePunctuationTakesTheSpaceBeforeIt() {
        assertEquals("hi.", delete("hi there.", 3, 8, true));
        assertEquals("hi .", delete("hi there.", 3, 8, false));
    }

    @Test
    public void whitespaceIsWidenedOnTheSideThatBordersPunctuationOrTheTextEnd() {
        assertEquals("say:now", delete("say:there  now", 4, 9, true));
        assertEquals("hi", delete("hi there", 3, 8, true));
        assertEquals(".", delete("  b.", 2, 3, true));
        assertEquals("a b c", delete("a b x c", 4, 5, true));
    }
}
