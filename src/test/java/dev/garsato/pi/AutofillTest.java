/*
 * Robolectric tests for populateViewStructure, which turns a UiNode tree with semantics into an
 * AssistStructure ViewNode for autofill. Each test builds nodes under a shared root with child and
 * config, fills a fresh ViewNode through a ViewNodeBuilder made by reflection, and checks ids,
 * types, hints, text, state and bounds. The RecordingAutofill shadow stands in for
 * AutofillManager.notifyViewEntered. This lets the test see that bounds stored in the session's
 * callbacks are reported when a ViewEnteredAction runs.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.app.assist.AssistStructure.ViewNodeBuilder;
import android.graphics.Rect;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutofillTest.RecordingAutofill.class)
public class AutofillTest {
    /**
     * Each call appends the virtual id and then the bounds, so a single entered view gives a
     * two-item list.
     */
    @Implements(AutofillManager.class)
    public static class RecordingAutofill {
        static final List<Object> entered = new ArrayList<>();

        @Implementation
        protected void notifyViewEntered(View view, int virtualId, Rect bounds) {
            entered.addAll(List.of(virtualId, bounds));
        }
    }

    /**
     * Virtual ids are made under this parent, so node 7 is expected as AutofillId(parentId, 7).
     */
    private final AutofillId parentId = new AutofillId(1);
    private final AutofillSession session = new AutofillSession();
    private final UiNode root = new UiNode();

    private static List<AnnotatedText> text(String text) {
        return List.of(new AnnotatedText(text));
    }

    /**
     * Arguments alternate as key, then value; each key is cast to SemanticsKey.
     */
    private static SemanticsConfig config(Object... props) {
        SemanticsConfig config = new SemanticsConfig();
        for (int i = 0; i < props.length; i += 2) {
            config.set((SemanticsKey) props[i], props[i + 1]);
        }
        return config;
    }

    /**
     * The node is attached under parent before it gets its semantics id and configuration; that id
     * becomes its virtual autofill id.
     */
    private static UiNode child(UiNode parent, int id, Object... props) {
        UiNode node = new UiNode();
        parent.insert(node);
        node.semanticsId = id;
        node.semantics = config(props);
        return node;
    }

    private ViewNode fill(UiNode node) throws Exception {
        // The builder's constructor is not public, so it is reached through reflection and made
        // accessible.
        var builder =
                ViewNodeBuilder.class.getDeclaredConstructor(AssistStructure.class, ViewNode.class, boolean.class);
        builder.setAccessible(true);
        ViewNode out = new ViewNode();
        BaseUtilsKt.populateViewStructure(builder.newInstance(new AssistStructure(), out, false), node, parentId,
                "dev.garsato.pi", session);
        return out;
    }

    @Test
    public void passwordFieldIsFilledAndEnteredWithItsBounds() throws Exception {
        UiNode field = child(root, 7, SemanticsActionKeys.SetText, "set", SemanticsKeys.EditableText,
                new AnnotatedText("hunter2"), SemanticsKeys.ContentType, ContentKinds.Password);
        // The bounds are given as left 10, top 20, right 110, bottom 70. That is why the filled
        // node is expected at 10, 20 with width 100 and height 50, and why Rect(10, 20, 110, 70)
        // is what reaches notifyViewEntered.
        session.callbacks.update(7, 10, 20, 110, 70);
        ViewNode out = fill(field);
        assertEquals(new AutofillId(parentId, 7), out.getAutofillId());
        assertEquals(View.AUTOFILL_TYPE_TEXT, out.getAutofillType());
        assertArrayEquals(new String[] {View.AUTOFILL_HINT_PASSWORD}, out.getAutofillHints());
        assertEquals("android.widget.EditText", out.getClassName());
        assertEquals("hunter2", out.getAutofillValue().getTextValue().toString());
        // 129 is TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_VARIATION_PASSWORD (128).
        assertEquals(129, out.getInputType());
        assertEquals(List.of(10, 20, 100, 50), List.of(out.getLeft(), out.getTop(), out.getWidth(), out.getHeight()));

        var app = RuntimeEnvironment.getApplication();
        // Running the action stored for id 7 ends in notifyViewEntered, which receives the bounds
        // recorded by the earlier update.
        session.callbacks.invokeFor(7, new ViewEnteredAction(new AutofillHost(
                new AutofillServiceHolder(app.getSystemService(AutofillManager.class)), new AutofillView(app)), 7));
        assertEquals(List.of(7, new Rect(10, 20, 110, 70)), RecordingAutofill.entered);
    }

    @Test
    public void mergingRootTakesChildStateButNotMergedSubtrees() throws Exception {
        root.semantics = config(SemanticsKeys.ToggleableState, ToggleMark.On, SemanticsKeys.Selected, false,
                SemanticsKeys.Role, new NodeRole(1));
        // Because the root merges its descendants, state from its children also shows on the
        // root's ViewNode.
        root.semantics.isMergingDescendants = true;
        // A disabled merged child is enough to make the merged root report itself as not enabled.
        child(root, 2, SemanticsKeys.Text, text("a"), SemanticsKeys.Disabled, true);
        UiNode clearing = child(root, 3, SemanticsKeys.Text, text("b"));
        clearing.semantics.isClearing = true;
        // Text under a clearing node is not merged, so "hidden" does not appear. Node 5 merges its
        // own descendants, so "own" is left out too.
        child(clearing, 4, SemanticsKeys.Text, text("hidden"));
        child(root, 5, SemanticsKeys.Text, text("own")).semantics.isMergingDescendants = true;
        ViewNode out = fill(root);
        // The root was given no semantics id here, and its ViewNode id comes out as -1.
        assertEquals(-1, out.getId());
        assertEquals(View.AUTOFILL_TYPE_TOGGLE, out.getAutofillType());
        assertTrue(out.isCheckable() && out.isChecked());
        assertFalse(out.isEnabled());
        // Node 3's text is expected before node 2's, each followed by a newline.
        assertEquals("b\na\n", out.getText().toString());
        assertEquals("android.widget.TextView", out.getClassName());
    }

    @Test
    public void leafRoleSetsClassAndTypeNeedsData() throws Exception {
        // Being selected does not make this node checkable. With no content data type set, its
        // autofill type stays NONE.
        ViewNode tab = fill(child(root, 2, SemanticsKeys.Role, new NodeRole(4), SemanticsKeys.Selected, true));
        assertFalse(tab.isCheckable());
        assertEquals(View.AUTOFILL_TYPE_NONE, tab.getAutofillType());

        UiNode button = child(root, 3, SemanticsKeys.Role, new NodeRole(0), SemanticsKeys.Text, text("Go"),
                SemanticsKeys.ContentDataType, new ContentDataKind(0));
        // An alpha of zero on the outer coordinator is expected to make the node report INVISIBLE.
        button.nodeChain.outerCoordinator.alpha = 0f;
        ViewNode out = fill(button);
        assertEquals("android.widget.Button", out.getClassName());
        assertEquals(View.AUTOFILL_TYPE_TEXT, out.getAutofillType());
        assertEquals(View.INVISIBLE, out.getVisibility());
    }
}
