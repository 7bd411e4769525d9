/*
 * Immutable four-sided inset value that converts to and from android.graphics.Insets and can take
 * the per-side minimum of two values. The of factory returns the shared ZERO instance whenever
 * every side is zero. Because fromInsets and minOf both go through of, any all-zero result from
 * them is that one object. Equality compares the four sides, so a zero value built directly with
 * the constructor is a separate object but still equals ZERO.
 */
package dev.garsato.pi;

import android.graphics.Insets;

public final class EdgeInsets {
    public static final EdgeInsets ZERO = new EdgeInsets(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public EdgeInsets(int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
    }

    public static EdgeInsets of(int left, int top, int right, int bottom) {
        // OR-ing the sides gives zero only when every side is zero. Negative sides set bits too,
        // so (-1, 0, 0, 1) yields -1 and a new object.
        return (left | top | right | bottom) == 0
                ? ZERO
                : new EdgeInsets(left, top, right, bottom);
    }

    public static EdgeInsets fromInsets(Insets i) {
        return of(i.left, i.top, i.right, i.bottom);
    }

    public Insets toInsets() {
        return Insets.of(left, top, right, bottom);
    }

    /**
     * Takes the smaller value on each side, so (4, 0, 8, 2) and (2, 6, 8, 0) give (2, 0, 8, 0). A
     * result with all four sides at zero comes back as ZERO.
     */
    public static EdgeInsets minOf(EdgeInsets a, EdgeInsets b) {
        return of(
                Math.min(a.left, b.left),
                Math.min(a.top, b.top),
                Math.min(a.right, b.right),
                Math.min(a.bottom, b.bottom));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdgeInsets that = (EdgeInsets) o;
        return bottom == that.bottom
                && left == that.left
                && right == that.right
                && top == that.top;
    }

    @Override
    public int hashCode() {
        // Folds the sides in the order left, top, right, bottom with multiplier 31, matching the
        // fields that equals compares.
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return result;
    }

    @Override
    public String toString() {
        return "Insets{left=" +
                left +
                ", top=" +
                top +
                ", right=" +
                right +
                ", bottom=" +
                bottom +
                '}';
    }
}
