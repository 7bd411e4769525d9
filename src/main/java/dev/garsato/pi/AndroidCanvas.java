/*
 * Adapts DrawCanvas calls onto the android.graphics.Canvas held in the canvas field, forwarding
 * each call and unwrapping AndroidPaint and AndroidPath into their internal platform objects.
 * Points and sizes arrive packed into one long, with x or width in the high 32 bits and y or
 * height in the low 32 bits. Float points store the raw float bits, while integer sizes store
 * plain ints. save, saveLayer and restore pass straight through, so pairing them is left to the
 * caller, as on the platform canvas. drawImageRect reuses two Rect fields across calls instead of
 * allocating on every draw.
 */
package dev.garsato.pi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

public final class AndroidCanvas implements DrawCanvas {
    /**
     * Starts as EmptyCanvas.canvas and is expected to be replaced with the real target canvas before
     * drawing.
     */
    public Canvas canvas = EmptyCanvas.canvas;
    /**
     * Scratch rectangles for drawImageRect, allocated together on its first call and fully
     * overwritten on each later call, so they carry no meaning between draws.
     */
    public Rect srcRect;
    public Rect dstRect;

    @Override
    public final void drawRoundRect(float left, float top, float right, float bottom, float radiusX, float radiusY, AndroidPaint paint) {
        this.canvas.drawRoundRect(left, top, right, bottom, radiusX, radiusY, paint.internalPaint);
    }

    @Override
    public final void drawLine(long start, long end, AndroidPaint paint) {
        // Each long packs one point: the high 32 bits hold the float bits of x and the low 32 bits
        // (masked with 4294967295L) hold those of y, and intBitsToFloat turns them back into
        // floats.
        this.canvas.drawLine(Float.intBitsToFloat((int) (start >> 32)), Float.intBitsToFloat((int) (start & 4294967295L)), Float.intBitsToFloat((int) (end >> 32)), Float.intBitsToFloat((int) (end & 4294967295L)), paint.internalPaint);
    }

    @Override
    public final void drawImage(AndroidImageBitmap image, AndroidPaint paint) {
        // Draws the whole bitmap at its own pixel size with its top-left corner at the current
        // origin, so placement and scaling come only from the canvas transform.
        this.canvas.drawBitmap(ImageBitmaps.asAndroidBitmap(image), 0.0f, 0.0f, paint.internalPaint);
    }

    @Override
    public final void scale(float sx, float sy) {
        this.canvas.scale(sx, sy);
    }

    @Override
    public final void rotate(float degrees) {
        this.canvas.rotate(degrees);
    }

    @Override
    public final void saveLayer(GeometryRect bounds, AndroidPaint paint) {
        // Pushes an offscreen layer bounded by the rectangle; like save, it must be matched by a
        // later restore, which composites the layer back using the paint.
        this.canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, paint.internalPaint, 31);
    }

    @Override
    public final void drawPath(AndroidPath path, AndroidPaint paint) {
        Canvas canvas = this.canvas;
        if (!(path instanceof AndroidPath)) {
            throw new UnsupportedOperationException("Unable to obtain android.graphics.Path");
        }
        canvas.drawPath(path.internalPath, paint.internalPaint);
    }

    @Override
    public final void clipRect(float left, float top, float right, float bottom, int clipOp) {
        // Only clipOp 0 subtracts the rectangle from the clip; every other value intersects with
        // it.
        this.canvas.clipRect(left, top, right, bottom, clipOp == 0 ? Region.Op.DIFFERENCE : Region.Op.INTERSECT);
    }

    @Override
    public final void clipPath(AndroidPath path) {
        Canvas canvas = this.canvas;
        if (!(path instanceof AndroidPath)) {
            throw new UnsupportedOperationException("Unable to obtain android.graphics.Path");
        }
        // Path clips always intersect, with no difference mode as clipRect offers.
        canvas.clipPath(path.internalPath, Region.Op.INTERSECT);
    }

    @Override
    public final void translate(float dx, float dy) {
        this.canvas.translate(dx, dy);
    }

    @Override
    public final void restore() {
        this.canvas.restore();
    }

    @Override
    public final void drawImageRect(AndroidImageBitmap image, long srcOffset, long srcSize, long dstSize, AndroidPaint paint) {
        if (this.srcRect == null) {
            this.srcRect = new Rect();
            this.dstRect = new Rect();
        }
        Canvas canvas = this.canvas;
        Bitmap bitmap = ImageBitmaps.asAndroidBitmap(image);
        Rect rect = this.srcRect;
        Intrinsics.checkNotNull(rect);
        // Offset and size are packed ints, and right and bottom are offset plus size; for example
        // offset (10, 20) with size (30, 40) gives the source rect 10, 20, 40, 60.
        int srcLeft = (int) (srcOffset >> 32);
        rect.left = srcLeft;
        int srcTop = (int) (srcOffset & 4294967295L);
        rect.top = srcTop;
        rect.right = srcLeft + ((int) (srcSize >> 32));
        rect.bottom = srcTop + ((int) (srcSize & 4294967295L));
        Rect rect2 = this.dstRect;
        Intrinsics.checkNotNull(rect2);
        // The destination always starts at 0,0 with the size from dstSize, so the chosen source
        // region is stretched to that size and positioned by the canvas transform.
        rect2.left = 0;
        rect2.top = 0;
        rect2.right = (int) (dstSize >> 32);
        rect2.bottom = (int) (dstSize & 4294967295L);
        canvas.drawBitmap(bitmap, rect, rect2, paint.internalPaint);
    }

    @Override
    public final void save() {
        this.canvas.save();
    }

    @Override
    public final void drawCircle(float radius, long center, AndroidPaint paint) {
        // center is packed like the points in drawLine: x float bits in the high word, y in the
        // low word.
        this.canvas.drawCircle(Float.intBitsToFloat((int) (center >> 32)), Float.intBitsToFloat((int) (center & 4294967295L)), radius, paint.internalPaint);
    }

    @Override
    public final void disableZ() {
        this.canvas.disableZ();
    }

    @Override
    public final void drawRect(float left, float top, float right, float bottom, AndroidPaint paint) {
        this.canvas.drawRect(left, top, right, bottom, paint.internalPaint);
    }

    @Override
    public final void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, AndroidPaint paint) {
        // useCenter is passed as false, so the arc is drawn as an open curve with no lines to the
        // oval's center.
        this.canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, false, paint.internalPaint);
    }

    @Override
    public final void concat(float[] matrixValues) {
        // When the values are the identity matrix, nothing is concatenated.
        if (Matrices.isIdentity(matrixValues)) {
            return;
        }
        // A new Matrix is filled from the values on each non-identity call and multiplied onto the
        // current transform.
        Matrix matrix = new Matrix();
        Matrices.setFrom(matrix, matrixValues);
        this.canvas.concat(matrix);
    }

    @Override
    public final void enableZ() {
        this.canvas.enableZ();
    }
}
