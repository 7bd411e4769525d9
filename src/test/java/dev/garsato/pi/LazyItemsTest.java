/*
 * Plain JUnit tests, without Robolectric, for LazyItemProvider over an IntervalList, its key order
 * and equality, IndexPredicate, findIntervalIndex and the layout-stage checks on UiNode. provider
 * builds the shared fixture of twenty items in two intervals and lets each test choose the pinned
 * keys.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import kotlin.jvm.functions.Function1;
import org.junit.Test;

/** lazy items. */
public class LazyItemsTest {
    /**
     * The first interval covers indexes 0 to 9 with no key function, the second covers 10 to 19
     * with one. The lambdas get the index local to their interval, and the key lambda gives null
     * for local index 3.
     */
    static LazyItemProvider provider(Object[] pinned, int pinnedStart) {
        Function1<Object, Object> type = i -> "type" + i;
        Function1<Object, Object> key = i -> ((Integer) i) == 3 ? null : "key" + i;
        IntervalList list = new IntervalList(Arrays.asList(
                new Interval(0, 10, new LazyInterval(null, type)),
                new Interval(10, 10, new LazyInterval(key, type))));
        return new LazyItemProvider(list, new LazySlots(list), new LazyKeys(), new PinnedItems(pinned, pinnedStart));
    }

    @Test
    public void itemsUseTheirLocalIndex() {
        LazyItemProvider items = provider(new Object[0], 0);
        assertEquals(20, items.getItemCount());
        // Global index 12 is local index 2 of the second interval, hence "type2" and "key2".
        assertEquals("type2", items.getItem(12));
        assertEquals("key2", items.getKey(12));
    }

    @Test
    public void pinnedKeyWinsThenKeyLambdaThenPlaceholder() {
        // Pinned keys start at index 11, so 11 takes "pinned". Index 12 has a null pinned key and
        // falls to the key lambda. Index 13 is local 3, whose lambda gives null, and 4 has no key
        // lambda, so both of those give a placeholder carrying their global index.
        LazyItemProvider items = provider(new Object[] {"pinned", null}, 11);
        assertEquals("pinned", items.getKey(11));
        assertEquals("key2", items.getKey(12));
        assertEquals(new PlaceholderItem(13), items.getKey(13));
        assertEquals(new PlaceholderItem(4), items.getKey(4));
    }

    @Test
    public void providersAreEqualBySlotsOnly() {
        LazyItemProvider a = provider(new Object[0], 0);
        // Only slots is shared; list, keys and pinned items differ, yet the providers are equal
        // and hash alike.
        LazyItemProvider b = new LazyItemProvider(null, a.slots, null, new PinnedItems(new Object[] {"x"}, 0));
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // A provider built afresh has its own LazySlots and is not equal.
        assertNotEquals(a, provider(new Object[0], 0));
    }

    @Test
    public void predicateChecksTheHeldItemAtItsIndex() {
        Item item = new Item();
        ItemChecker checker = (it, i) -> it == item && i == 7;
        assertTrue(new IndexPredicate(checker, new ItemHolder(item), 7).test());
        assertFalse(new IndexPredicate(checker, new ItemHolder(item), 8).test());
        // A held value that is not an Item makes test throw ClassCastException.
        assertThrows(ClassCastException.class, () -> new IndexPredicate(checker, new ItemHolder("no item"), 7).test());
    }

    @Test
    public void intervalIsTheLastStartingAtOrBelowTheIndex() {
        ItemVector starts = new ItemVector();
        for (int start : new int[] {0, 10, 20}) starts.add(new Interval(start, 10, new LazyInterval(null, null)));
        // Each pair is an index and its expected interval: 15 and 10 fall in the interval starting
        // at 10, 25 in the one at 20, and -1, below every start, still gives 0.
        for (int[] c : new int[][] {{15, 1}, {-1, 0}, {10, 1}, {25, 2}}) assertEquals(c[1], BaseUtilsKt.findIntervalIndex(c[0], starts));
    }

    @Test
    public void childrenGiveLookaheadMeasurablesInLookaheadStates() {
        UiNode root = new UiNode(), node = new UiNode(), child = new UiNode();
        root.insert(node);
        node.insert(child);
        // For every stage but Idle, isIdleLayout on node is true exactly for odd ordinals; on root
        // it throws.
        for (LayoutStage s : LayoutStage.values()) {
            root.layoutDelegate.layoutState = s;
            if (s != LayoutStage.Idle) assertEquals(s.ordinal() % 2 == 1, BaseUtilsKt.isIdleLayout(node));
        }
        assertThrows(IllegalArgumentException.class, () -> BaseUtilsKt.isIdleLayout(root));
        root.layoutDelegate.layoutState = LayoutStage.LookaheadLayingOut;
        // Under a lookahead stage the children come back as lookahead measurables, and under
        // LayingOut as plain measurables.
        assertEquals(List.of(child.lookaheadMeasurable()), BaseUtilsKt.collectChildNodes(new NodeMeasureScope(node)));
        root.layoutDelegate.layoutState = LayoutStage.LayingOut;
        assertEquals(List.of(child.measurable()), BaseUtilsKt.collectChildNodes(new NodeMeasureScope(node)));
    }
}
