/*
 * Growable short array: data holds the storage and size counts the used slots. toArray copies
 * those slots out, trimmed to size.
 */
package dev.garsato.pi;

import java.util.Arrays;

public final class ShortArrayBuffer extends ArrayBuffer {
    public short[] data;
    public int size;

    @Override
    public final Object toArray() {
        short[] copyOf = Arrays.copyOf(this.data, this.size);
        Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
        return copyOf;
    }

    @Override
    public final void ensureCapacity(int i) {
        short[] sArr = this.data;
        if (sArr.length < i) {
            // Grows to the larger of the request and double the current length. For example,
            // length 8 asked for 10 becomes 16, and asked for 20 becomes 20. size is left
            // unchanged.
            int length = sArr.length * 2;
            if (i < length) {
                i = length;
            }
            short[] copyOf = Arrays.copyOf(sArr, i);
            Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
            this.data = copyOf;
        }
    }

    @Override
    public final int getSize() {
        return this.size;
    }
}
