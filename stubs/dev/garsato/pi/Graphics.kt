// Stands in for Compose ui-graphics: Canvas interface, Paint, ImageBitmap, Path, Rect and matrix helpers.
package dev.garsato.pi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path

interface DrawCanvas {
    fun a(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: x7)
    fun b(start: Long, end: Long, paint: x7)
    fun c(image: k7, paint: x7)
    fun d(sx: Float, sy: Float)
    fun e(degrees: Float)
    fun f(bounds: cs1, paint: x7)
    fun g(path: f8, paint: x7)
    fun h(left: Float, top: Float, right: Float, bottom: Float, clipOp: Int)
    fun i(path: f8)
    fun translate(dx: Float, dy: Float)
    fun k()
    fun m(image: k7, srcOffset: Long, srcSize: Long, dstSize: Long, paint: x7)
    fun n()
    fun o(radius: Float, center: Long, paint: x7)
    fun p()
    fun q(left: Float, top: Float, right: Float, bottom: Float, paint: x7)
    fun r(left: Float, top: Float, right: Float, bottom: Float, startAngle: Float, sweepAngle: Float, paint: x7)
    fun s(matrixValues: FloatArray)
    fun t()
}

class x7(@JvmField val b: Paint)

class k7(@JvmField val bitmap: Bitmap)

class f8(@JvmField val a: Path)

class cs1(@JvmField val a: Float, @JvmField val b: Float, @JvmField val c: Float, @JvmField val d: Float)

object k4 {
    @JvmField val a = Canvas()
}

object js2 {
    @JvmStatic fun o(image: k7): Bitmap = image.bitmap
}

object u5 {
    @JvmStatic fun E(values: FloatArray): Boolean {
        for (i in 0 until 16) if (values[i] != (if (i % 5 == 0) 1f else 0f)) return false
        return true
    }

    @JvmStatic fun O(matrix: Matrix, v: FloatArray) =
        matrix.setValues(floatArrayOf(v[0], v[4], v[12], v[1], v[5], v[13], v[3], v[7], v[15]))

    @JvmStatic fun F(array: Array<Any?>): Iterator<Any?> = array.iterator()
}
