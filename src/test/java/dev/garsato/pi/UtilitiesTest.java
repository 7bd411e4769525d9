/*
 * Checks the collection helpers and small utilities of BaseUtilsKt under Robolectric, along with
 * SparseIntArray, ShortArrayBuffer and the TaskDispatcher and DispatchRunnable kinds that answer
 * straight from their payload. Each test uses fixed inputs and asserts exact results, including
 * inverted insertion points and which lists share storage.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import android.graphics.Typeface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import kotlin.Triple;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BaseUtils' collection helpers and small utilities (Robolectric: the SDK level is read from android.os.Build). */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Test
    public void searchesGiveIndexOrInsertionPoint() {
        ArrayList<Integer> sorted = new ArrayList<>(Arrays.asList(1, 3, 5));
        // Searching for 4 in [1, 3, 5] ends at insertion point 2, which is returned inverted as ~2
        // = -3.
        assertEquals(-3, BaseUtilsKt.binarySearchSorted(sorted, 4));
        assertEquals(1, BaseUtilsKt.binarySearchSorted(sorted, 3));
        // The hashes are sorted and 7 repeats at indices 1 to 3, so the item is found by comparing
        // within that run: "b" at 1, "d" at 3. A miss on hash 7 gives the inverted end of the run,
        // ~4 = -5. Hash 5 would insert at 1, giving -2, and an empty set gives ~0 = -1.
        HashedArraySet set = new HashedArraySet(new int[] {3, 7, 7, 7, 9}, new Object[] {"a", "b", "c", "d", "e"}, 5);
        assertEquals(1, BaseUtilsKt.indexOfHash(set, "b", 7));
        assertEquals(3, BaseUtilsKt.indexOfHash(set, "d", 7));
        assertEquals(-5, BaseUtilsKt.indexOfHash(set, "x", 7));
        assertEquals(-2, BaseUtilsKt.indexOfHash(set, "x", 5));
        assertEquals(-1, BaseUtilsKt.indexOfHash(new HashedArraySet(new int[0], new Object[0], 0), "x", 7));
    }

    @Test
    public void finishedSetIsReadOnlyAndEmptyOneIsShared() {
        // An empty builder finishes as the shared read-only Empty. A non-empty builder is returned
        // itself, and finishing it a second time must throw UnsupportedOperationException.
        assertSame(SetAccumulator.Empty, BaseUtilsKt.finishSet(new SetAccumulator()));
        SetAccumulator builder = new SetAccumulator();
        builder.add("a");
        assertSame(builder, BaseUtilsKt.finishSet(builder));
        try {
            BaseUtilsKt.finishSet(builder);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void listHelpersShareOrCopyAsDocumented() {
        Object[] values = {"a", "b"};
        // listOf must wrap the array without copying, so writing values[0] shows through the list.
        // simplify keeps that list as it is, but turns a one-element ArrayList into the class of
        // Collections.singletonList.
        List<Object> backed = BaseUtilsKt.listOf(values);
        values[0] = "z";
        assertEquals("z", backed.get(0));
        assertSame(backed, BaseUtilsKt.simplify(backed));
        assertEquals(Collections.singletonList("a").getClass(), BaseUtilsKt.simplify(BaseUtilsKt.arrayListOf("a")).getClass());
        ArrayList<Object> list = BaseUtilsKt.mutableListOf();
        list.add("x");
        assertEquals(0, BaseUtilsKt.lastPosition(list));
    }

    @Test
    public void smallUtilities() {
        Throwable error = new IllegalStateException();
        Throwable other = new RuntimeException();
        // Throwable.addSuppressed rejects an exception suppressing itself with
        // IllegalArgumentException, so the compat helper must skip that case and record only
        // `other`.
        BaseUtilsKt.addSuppressedCompat(error, error);
        BaseUtilsKt.addSuppressedCompat(error, other);
        assertArrayEquals(new Throwable[] {other}, error.getSuppressed());
        Object target = new Object();
        ProxyWrapper empty = new ProxyWrapper(null);
        assertSame(target, BaseUtilsKt.unwrapProxy(new ProxyWrapper(target)));
        assertSame(empty, BaseUtilsKt.unwrapProxy(empty));
        assertSame(target, BaseUtilsKt.unwrapProxy(target));
        try {
            BaseUtilsKt.throwIndexOverflow();
            fail();
        } catch (ArithmeticException e) {
            assertEquals("Index overflow has happened.", e.getMessage());
        }
    }

    @Test
    public void settingsLimitAndBufferGrowth() {
        SparseIntArray settings = new SparseIntArray(), other = new SparseIntArray();
        // A fresh SparseIntArray reports a limit of 65535. After merging, key 7's value 100 is the
        // limit, and the array's own value 5 at key 2 stays.
        assertEquals(65535, settings.getLimit());
        settings.setValue(2, 5);
        other.setValue(7, 100);
        settings.mergeFrom(other);
        assertEquals(List.of(100, 5), List.of(settings.getLimit(), settings.values[2]));
        ShortArrayBuffer buffer = new ShortArrayBuffer();
        // Starting from 8 shorts, a request for 10 grows the buffer to 16 and a request for 20
        // grows it to 20. Both fit a new length of max(2 × 8, requested).
        for (int[] c : new int[][] {{10, 16}, {20, 20}}) {
            buffer.data = new short[8];
            buffer.ensureCapacity(c[0]);
            assertEquals(c[1], buffer.data.length);
        }
    }

    private static Object run(int kind, Object payload) {
        return new TaskDispatcher(kind, payload).invoke();
    }

    @Test
    public void eachLambdaKindAnswersFromItsPayload() {
        mi1 marker = new mi1();
        SerialDescriptorImpl descriptor = new SerialDescriptorImpl("n", null, List.of(), new SerialDescriptor[] {new SerialDescriptorImpl("p", null, List.of(), new SerialDescriptor[0])});
        assertEquals("a", ((Iterator<?>) run(5, new Object[] {"a"})).next());
        assertTrue(((String) run(10, new Error("x"))).startsWith("java.lang.Error: x\n\tat dev.garsato.pi.UtilitiesTest."));
        assertThrows(Error.class, () -> run(12, new a61(() -> { throw new Error(); })));
        assertEquals("t", ((va1) run(14, "t")).a);
        assertEquals(new Triple<>(je2.d, je2.e, "v"), ((x50) run(15, (ie2) () -> "v")).a);
        assertSame(marker, run(16, marker));
        assertEquals("kotlinx.serialization.Polymorphic<String>", ((ContextDescriptor) run(18, new PolymorphicSerializer(Reflection.kotlinClassOf(String.class)))).getSerialName());
        assertEquals("v", run(22, new ro2("v")));
        assertEquals("v", run(24, "v"));
        assertEquals(descriptor.hashCode(), run(25, descriptor));
        assertEquals("v", run(26, new ArrayList<>(List.of(new vu0(new vu0(new vu0(null, "v"), null), null)))));
        assertEquals("v", run(29, new n52("v")));
    }

    @Test
    public void eachRunnableKindAnswersFromItsPayload() {
        List<Object> log = new ArrayList<>();
        List<Runnable> queued = new ArrayList<>();
        // Kind 1 must pass the request to the Dispatcher instead of running it, so the log stays
        // empty until the queued Runnable is run by hand.
        new DispatchRunnable(1, new Dispatcher(queued::add), new Request(() -> log.add("request"))).run();
        assertTrue(log.isEmpty());
        queued.get(0).run();
        // Kind 2 passes a null result through to the listener and kind 3 hands the Typeface to the
        // font callback, which gives the logged order request, null, DEFAULT.
        new DispatchRunnable(2, (ResultListener) log::add, null).run();
        new DispatchRunnable(3, (TypefaceCallback) log::add, Typeface.DEFAULT).run();
        assertEquals(Arrays.asList("request", null, Typeface.DEFAULT), log);
    }
}
