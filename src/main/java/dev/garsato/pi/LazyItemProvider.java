/*
 * Resolves items and keys for a lazily laid-out list from interval slots. Both lookups find the
 * interval that holds a global index and subtract that interval's start before calling its lambda.
 * A key comes first from the pinned key array when the index falls in its range, then from the
 * interval's key lambda, and finally from a PlaceholderItem built from the index. Equality and
 * hashing depend only on slots.
 */
package dev.garsato.pi;

import kotlin.jvm.functions.Function1;

public final class LazyItemProvider {
    public final IntervalList intervals;
    public final LazySlots slots;
    public final LazyKeys keys;
    public final PinnedItems pinned;

    public LazyItemProvider(IntervalList intervals, LazySlots slots, LazyKeys keys, PinnedItems pinned) {
        this.intervals = intervals;
        this.slots = slots;
        this.keys = keys;
        this.pinned = pinned;
    }

    public final Object getItem(int index) {
        Interval interval = slots.itemIntervals.get(index);
        // For an interval that starts at 10, index 13 becomes local 3, which is what the item
        // lambda receives.
        int local = index - interval.startIndex;
        return ((Function1) interval.value.itemLambda).invoke(local);
    }

    public final int getItemCount() {
        return slots.itemIntervals.size;
    }

    public final Object getKey(int index) {
        PinnedItems pp = this.pinned;
        Object[] pinnedKeys = (Object[]) pp.items;
        int offset = index - pp.start;
        // With start 5 and three pinned keys, only indices 5 to 7 are looked up there and the rest
        // fall through. A null entry inside the range also falls through.
        Object pinnedKey = offset >= 0 && offset <= pinnedKeys.length - 1
                ? pinnedKeys[offset]
                : null;
        if (pinnedKey != null) return pinnedKey;

        Interval interval = slots.itemIntervals.get(index);
        int local = index - interval.startIndex;
        Function1 keyOf = (Function1) interval.value.keyLambda;
        // keyLambda may be absent; both a missing lambda and a null key lead to the placeholder.
        Object key = keyOf != null ? keyOf.invoke(local) : null;
        return key != null ? key : new PlaceholderItem(index);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LazyItemProvider that)) return false;
        // intervals, keys and pinned are not compared, so two providers with equal slots are equal
        // even when these fields differ.
        return Intrinsics.areEqual(this.slots, that.slots);
    }

    @Override
    public int hashCode() {
        return slots.hashCode();
    }
}
