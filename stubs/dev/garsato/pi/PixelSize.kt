// Stands in for Coil's Size, Dimension and Scale, and its DecodeUtils size arithmetic.
package dev.garsato.pi

/** Coil's Size; a side of 0 or less is Dimension.Undefined. */
data class PixelSize(@JvmField val width: Int, @JvmField val height: Int) {
    companion object {
        @JvmField val Original = PixelSize(0, 0)
    }
}

enum class ScaleMode { FILL, FIT }

/** Dimension.toPx(scale): an undefined side is as small (FILL) or as large (FIT) as can be. */
fun pixelsOf(dimension: Int, scale: ScaleMode): Int =
    if (dimension > 0) dimension else if (scale == ScaleMode.FILL) Int.MIN_VALUE else Int.MAX_VALUE

/** DecodeUtils.computeSizeMultiplier. */
fun scaleMultiplier(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int, scale: ScaleMode): Double {
    val widthPercent = dstWidth / srcWidth.toDouble()
    val heightPercent = dstHeight / srcHeight.toDouble()
    return if (scale == ScaleMode.FILL) maxOf(widthPercent, heightPercent) else minOf(widthPercent, heightPercent)
}
