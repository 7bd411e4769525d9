/*
 * Holds up to ten int values by index, with a bit mask recording which indices were set, so that
 * mergeFrom copies only the entries the other array actually set.
 */
package dev.garsato.pi;

public final class SparseIntArray {
    public int mask;
    public final int[] values = new int[10];

    public final int getLimit() {
        // Index 7 is mask bit 128; when it is unset the limit is 65535.
        return (this.mask & 128) != 0 ? this.values[7] : 65535;
    }

    public final void mergeFrom(SparseIntArray other) {
        Intrinsics.checkNotNullParameter(other, "other");
        for (int i = 0; i < 10; i++) {
            if ((other.mask & (1 << i)) != 0) {
                setValue(i, other.values[i]);
            }
        }
    }

    public final void setValue(int index, int value) {
        if (index < 0 || index >= this.values.length) {
            return;
        }
        this.mask = (1 << index) | this.mask;
        this.values[index] = value;
    }
}
