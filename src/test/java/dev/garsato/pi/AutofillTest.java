package dev.garsato.pi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import androidx.test.core.app.ApplicationProvider;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAutofillManager;

/** J9: a node's semantics filled into an autofill ViewStructure, and the view-entered report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutofillTest.RecordingAutofill.class)
public class AutofillTest {
    @Implements(AutofillManager.class)
    public static class RecordingAutofill extends ShadowAutofillManager {
        static final List<Object> entered = new ArrayList<>();

        @Implementation
        protected void notifyViewEntered(View view, int virtualId, Rect bounds) {
            entered.add(virtualId);
            entered.add(bounds);
        }
    }

    private final AutofillId parentId = new AutofillId(1);
    private final AutofillSession session = new AutofillSession();
    private final UiNode root = new UiNode();

    private UiNode child(UiNode parent, int id, Object... props) {
        UiNode node = new UiNode();
        parent.insert(node);
        node.semanticsId = id;
        node.semantics = new SemanticsConfig();
        for (int i = 0; i < props.length; i += 2) {
            node.semantics.set((SemanticsKey) props[i], props[i + 1]);
        }
        return node;
    }

    private ViewNode fill(UiNode node) throws Exception {
        Constructor<AssistStructure.ViewNodeBuilder> builder = AssistStructure.ViewNodeBuilder.class
                .getDeclaredConstructor(AssistStructure.class, ViewNode.class, boolean.class);
        builder.setAccessible(true);
        ViewNode out = new ViewNode();
        ViewStructure structure = builder.newInstance(new AssistStructure(), out, false);
        BaseUtilsKt.populateViewStructure(structure, node, parentId, "dev.garsato.pi", session);
        return out;
    }

    @Test
    public void passwordFieldIsFilledAndEnteringItReportsItsBounds() throws Exception {
        UiNode field = child(root, 7, SemanticsActionKeys.SetText, "set", SemanticsActionKeys.OnClick, "click",
                SemanticsKeys.EditableText, new AnnotatedText("hunter2"), SemanticsKeys.ContentType,
                ContentKinds.Password, SemanticsKeys.MaxTextLength, 16, SemanticsKeys.Focused, true,
                SemanticsKeys.ContentDescription, List.of("Password"));
        session.callbacks.update(7, 10, 20, 110, 70);
        ViewNode out = fill(field);
        assertEquals(new AutofillId(parentId, 7), out.getAutofillId());
        assertEquals(7, out.getId());
        assertEquals("dev.garsato.pi", out.getIdPackage());
        assertEquals(View.AUTOFILL_TYPE_TEXT, out.getAutofillType());
        assertArrayEquals(new String[] {View.AUTOFILL_HINT_PASSWORD}, out.getAutofillHints());
        assertEquals("android.widget.EditText", out.getClassName());
        assertEquals(16, out.getMaxTextLength());
        assertEquals("hunter2", out.getAutofillValue().getTextValue().toString());
        assertEquals(129, out.getInputType());
        assertEquals("Password", out.getContentDescription());
        assertTrue(out.isFocused() && out.isClickable());
        assertEquals(List.of(10, 20, 100, 50), List.of(out.getLeft(), out.getTop(), out.getWidth(), out.getHeight()));
        assertEquals(View.VISIBLE, out.getVisibility());

        Context context = ApplicationProvider.getApplicationContext();
        AutofillHost host = new AutofillHost(new AutofillServiceHolder(context.getSystemService(AutofillManager.class)),
                new AutofillView(context));
        session.callbacks.invokeFor(7, new ViewEnteredAction(host, 7));
        assertEquals(List.of(7, new Rect(10, 20, 110, 70)), RecordingAutofill.entered);
    }

    @Test
    public void mergingRootTakesItsChildrensTextAndStateButNotTheirSubtrees() throws Exception {
        root.semantics = new SemanticsConfig();
        root.semantics.isMergingDescendants = true;
        root.semantics.set(SemanticsKeys.ToggleableState, ToggleMark.On);
        root.semantics.set(SemanticsKeys.Selected, false);
        root.semantics.set(SemanticsKeys.Role, new NodeRole(1));
        child(root, 2, SemanticsKeys.Text, List.of(new AnnotatedText("a")), SemanticsKeys.Disabled, true);
        UiNode clearing = child(root, 3, SemanticsKeys.Text, List.of(new AnnotatedText("b")));
        clearing.semantics.isClearing = true;
        child(clearing, 4, SemanticsKeys.Text, List.of(new AnnotatedText("hidden")));
        child(root, 5, SemanticsKeys.Text, List.of(new AnnotatedText("own"))).semantics.isMergingDescendants = true;
        ViewNode out = fill(root);
        assertEquals(-1, out.getId());
        assertEquals(View.AUTOFILL_TYPE_TOGGLE, out.getAutofillType());
        assertTrue(out.isCheckable() && out.isChecked());
        assertFalse(out.isEnabled());
        assertEquals("b\na\n", out.getText().toString());
        assertEquals("android.widget.TextView", out.getClassName());
    }

    @Test
    public void leavesTakeTypeClassAndFlagsFromTheirOwnSemantics() throws Exception {
        ViewNode tab = fill(child(root, 2, SemanticsKeys.Role, new NodeRole(4), SemanticsKeys.Selected, true));
        assertTrue(tab.isSelected());
        assertFalse(tab.isCheckable());
        assertEquals(View.AUTOFILL_TYPE_NONE, tab.getAutofillType());
        assertNull(tab.getClassName());

        UiNode button = child(root, 3, SemanticsKeys.Role, new NodeRole(0), SemanticsKeys.Text,
                List.of(new AnnotatedText("Go")), SemanticsKeys.ContentDataType, new ContentDataKind(0));
        button.nodeChain.outerCoordinator.alpha = 0f;
        ViewNode out = fill(button);
        assertEquals("android.widget.Button", out.getClassName());
        assertEquals(View.AUTOFILL_TYPE_TEXT, out.getAutofillType());
        assertEquals(View.INVISIBLE, out.getVisibility());

        ViewNode secret = fill(child(root, 4, SemanticsActionKeys.SetText, "set", SemanticsKeys.Password, true));
        assertEquals(129, secret.getInputType());
        assertEquals(0, fill(child(root, 5, SemanticsActionKeys.SetText, "set")).getInputType());
    }
}
