// Stands in for Compose ui-graphics: Canvas interface, Paint, ImageBitmap, Path, Rect and matrix helpers.
package dev.garsato.pi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path

/**
 * Declares a canvas interface and wrappers that hold android.graphics objects. isIdentity tests 16
 * values for 1 at indices 0, 5, 10 and 15 and for 0 everywhere else. setFrom copies entries 0, 4,
 * 12, 1, 5, 13, 3, 7 and 15 into a Matrix in that order.
 */
interface DrawCanvas {
    fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: AndroidPaint)
    fun drawLine(start: Long, end: Long, paint: AndroidPaint)
    fun drawImage(image: AndroidImageBitmap, paint: AndroidPaint)
    fun scale(sx: Float, sy: Float)
    fun rotate(degrees: Float)
    fun saveLayer(bounds: GeometryRect, paint: AndroidPaint)
    fun drawPath(path: AndroidPath, paint: AndroidPaint)
    fun clipRect(left: Float, top: Float, right: Float, bottom: Float, clipOp: Int)
    fun clipPath(path: AndroidPath)
    fun translate(dx: Float, dy: Float)
    fun restore()
    fun drawImageRect(image: AndroidImageBitmap, srcOffset: Long, srcSize: Long, dstSize: Long, paint: AndroidPaint)
    fun save()
    fun drawCircle(radius: Float, center: Long, paint: AndroidPaint)
    fun disableZ()
    fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: AndroidPaint)
    fun drawArc(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float, paint: AndroidPaint)
    fun concat(matrixValues: FloatArray)
    fun enableZ()
}

class AndroidPaint(@JvmField val internalPaint: Paint)

class AndroidImageBitmap(@JvmField val bitmap: Bitmap)

class AndroidPath(@JvmField val internalPath: Path)

class GeometryRect(@JvmField val left: Float, @JvmField val top: Float, @JvmField val right: Float, @JvmField val bottom: Float)

object EmptyCanvas {
    @JvmField val canvas = Canvas()
}

object ImageBitmaps {
    @JvmStatic fun asAndroidBitmap(image: AndroidImageBitmap): Bitmap = image.bitmap
}

object Matrices {
    @JvmStatic fun isIdentity(values: FloatArray): Boolean {
        for (i in 0 until 16) if (values[i] != (if (i % 5 == 0) 1f else 0f)) return false
        return true
    }

    @JvmStatic fun setFrom(matrix: Matrix, v: FloatArray) =
        matrix.setValues(floatArrayOf(v[0], v[4], v[12], v[1], v[5], v[13], v[3], v[7], v[15]))
}
