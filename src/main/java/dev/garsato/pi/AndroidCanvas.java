package dev.garsato.pi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

/**
 * Forwards drawing calls to an Android Canvas. Long arguments pack two 32-bit values: the x value
 * in the high half and the y value in the low half.
 */
public final class AndroidCanvas implements DrawCanvas {
    /**
     * Starts as k4.a and is expected to be replaced with the real target canvas before drawing.
     */
    public Canvas canvas = k4.a;
    public Rect srcRect;
    public Rect dstRect;

    @Override // dev.garsato.pi.jn
    public final void a(float left, float top, float right, float bottom, float radiusX, float radiusY, x7 paint) {
        this.canvas.drawRoundRect(left, top, right, bottom, radiusX, radiusY, (Paint) paint.b);
    }

    @Override // dev.garsato.pi.jn
    public final void b(long start, long end, x7 paint) {
        this.canvas.drawLine(Float.intBitsToFloat((int) (start >> 32)), Float.intBitsToFloat((int) (start & 4294967295L)), Float.intBitsToFloat((int) (end >> 32)), Float.intBitsToFloat((int) (end & 4294967295L)), (Paint) paint.b);
    }

    @Override // dev.garsato.pi.jn
    public final void c(k7 image, x7 paint) {
        // The image is always drawn with its top-left corner at (0, 0).
        this.canvas.drawBitmap(js2.o(image), Float.intBitsToFloat((int) 0), Float.intBitsToFloat((int) 0), (Paint) paint.b);
    }

    @Override // dev.garsato.pi.jn
    public final void d(float sx, float sy) {
        this.canvas.scale(sx, sy);
    }

    @Override // dev.garsato.pi.jn
    public final void e(float degrees) {
        this.canvas.rotate(degrees);
    }

    @Override // dev.garsato.pi.jn
    public final void f(cs1 bounds, x7 paint) {
        this.canvas.saveLayer(bounds.a, bounds.b, bounds.c, bounds.d, (Paint) paint.b, 31);
    }

    @Override // dev.garsato.pi.jn
    public final void g(f8 path, x7 paint) {
        Canvas canvas = this.canvas;
        if (!(path instanceof f8)) {
            throw new UnsupportedOperationException("Unable to obtain android.graphics.Path");
        }
        canvas.drawPath(path.a, (Paint) paint.b);
    }

    @Override // dev.garsato.pi.jn
    public final void h(float left, float top, float right, float bottom, int clipOp) {
        // clipOp 0 clips out the rectangle. Any other value intersects with it.
        this.canvas.clipRect(left, top, right, bottom, clipOp == 0 ? Region.Op.DIFFERENCE : Region.Op.INTERSECT);
    }

    @Override // dev.garsato.pi.jn
    public final void i(f8 path) {
        Canvas canvas = this.canvas;
        if (!(path instanceof f8)) {
            throw new UnsupportedOperationException("Unable to obtain android.graphics.Path");
        }
        canvas.clipPath(path.a, Region.Op.INTERSECT);
    }

    @Override // dev.garsato.pi.jn
    public final void translate(float dx, float dy) {
        this.canvas.translate(dx, dy);
    }

    @Override // dev.garsato.pi.jn
    public final void k() {
        this.canvas.restore();
    }

    @Override // dev.garsato.pi.jn
    public final void m(k7 image, long srcOffset, long srcSize, long dstSize, x7 paint) {
        // Both rects are created on first use and overwritten on every call.
        if (this.srcRect == null) {
            this.srcRect = new Rect();
            this.dstRect = new Rect();
        }
        Canvas canvas = this.canvas;
        Bitmap bitmap = js2.o(image);
        Rect rect = this.srcRect;
        Intrinsics.checkNotNull(rect);
        // Offsets and sizes are packed ints. For example, offset (10,20) with size (30,40) gives a
        // source rect of 10,20,40,60.
        int i = (int) (srcOffset >> 32);
        rect.left = i;
        int i2 = (int) (srcOffset & 4294967295L);
        rect.top = i2;
        rect.right = i + ((int) (srcSize >> 32));
        rect.bottom = i2 + ((int) (srcSize & 4294967295L));
        Rect rect2 = this.dstRect;
        Intrinsics.checkNotNull(rect2);
        // The destination always starts at (0, 0), sized by dstSize.
        int i3 = (int) 0L;
        rect2.left = i3;
        int i4 = (int) 0L;
        rect2.top = i4;
        rect2.right = i3 + ((int) (dstSize >> 32));
        rect2.bottom = i4 + ((int) (dstSize & 4294967295L));
        canvas.drawBitmap(bitmap, rect, rect2, (Paint) paint.b);
    }

    @Override // dev.garsato.pi.jn
    public final void n() {
        this.canvas.save();
    }

    @Override // dev.garsato.pi.jn
    public final void o(float radius, long center, x7 paint) {
        this.canvas.drawCircle(Float.intBitsToFloat((int) (center >> 32)), Float.intBitsToFloat((int) (center & 4294967295L)), radius, (Paint) paint.b);
    }

    @Override // dev.garsato.pi.jn
    public final void p() {
        this.canvas.disableZ();
    }

    @Override // dev.garsato.pi.jn
    public final void q(float left, float top, float right, float bottom, x7 paint) {
        this.canvas.drawRect(left, top, right, bottom, (Paint) paint.b);
    }

    @Override // dev.garsato.pi.jn
    public final void r(float left, float top, float right, float bottom, float startAngle, float sweepAngle, x7 paint) {
        this.canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, false, (Paint) paint.b);
    }

    @Override // dev.garsato.pi.jn
    public final void s(float[] matrixValues) {
        // When u5.E holds for the values, nothing is concatenated.
        if (u5.E(matrixValues)) {
            return;
        }
        Matrix matrix = new Matrix();
        u5.O(matrix, matrixValues);
        this.canvas.concat(matrix);
    }

    @Override // dev.garsato.pi.jn
    public final void t() {
        this.canvas.enableZ();
    }
}
