package dev.garsato.pi;

import static org.junit.Assert.*;

import java.util.Arrays;
import kotlin.jvm.functions.Function1;
import org.junit.Test;

/** J16: lazy items. */
public class LazyItemsTest {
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
        assertEquals("type2", items.getItem(12));
        assertEquals("key2", items.getKey(12));
    }

    @Test
    public void pinnedKeyWinsThenKeyLambdaThenPlaceholder() {
        LazyItemProvider items = provider(new Object[] {"pinned", null}, 11);
        assertEquals("pinned", items.getKey(11));
        assertEquals("key2", items.getKey(12));
        assertEquals(new PlaceholderItem(13), items.getKey(13));
        assertEquals(new PlaceholderItem(4), items.getKey(4));
    }

    @Test
    public void providersAreEqualBySlotsOnly() {
        LazyItemProvider a = provider(new Object[0], 0);
        LazyItemProvider b = new LazyItemProvider(null, a.slots, null, new PinnedItems(new Object[] {"x"}, 0));
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, provider(new Object[0], 0));
    }

    @Test
    public void predicateChecksTheHeldItemAtItsIndex() {
        Item item = new Item();
        ItemChecker checker = (it, i) -> it == item && i == 7;
        assertTrue(new IndexPredicate(checker, new ItemHolder(item), 7).test());
        assertFalse(new IndexPredicate(checker, new ItemHolder(item), 8).test());
        assertThrows(ClassCastException.class, () -> new IndexPredicate(checker, new ItemHolder("no item"), 7).test());
    }
}
