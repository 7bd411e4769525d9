// Stands in for Coil's decoder parts (source, options, EXIF reading, result), handed on to okio and the framework.
package dev.garsato.pi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.media.ExifInterface as FrameworkExifInterface
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.ByteOrder
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source

/** Coil's ImageSource.Metadata. */
open class ImageSourceMetadata

/** Coil's ResourceMetadata: the density of the resource the image comes from. */
class ResourceMetadata(@JvmField val density: Int) : ImageSourceMetadata()

/** Coil's ImageSource: source() its bytes, metadata() where they come from. */
abstract class ImageSource {
    abstract fun source(): BufferedSource

    abstract fun metadata(): ImageSourceMetadata?
}

/** Coil's Options: context, config, colour space, size, scale, allowInexactSize, allowRgb565, premultiplied. */
class DecodeOptions(
    @JvmField val context: Context, @JvmField val config: Bitmap.Config?, @JvmField val colorSpace: ColorSpace?,
    @JvmField val size: PixelSize, @JvmField val scale: ScaleMode,
    @JvmField val allowInexactSize: Boolean, @JvmField val allowRgb565: Boolean, @JvmField val premultiplied: Boolean
)

enum class ExifOrientationPolicy { IGNORE, RESPECT_PERFORMANCE, RESPECT_ALL }

/** Coil's BitmapFactoryDecoder. */
class BitmapFactoryDecoder(@JvmField val source: ImageSource, @JvmField val options: DecodeOptions, @JvmField val exifOrientationPolicy: ExifOrientationPolicy)

/** Coil's DecodeResult: the drawable and whether it was sampled. */
class DecodeResult(@JvmField val drawable: Drawable, @JvmField val isSampled: Boolean)

/** Coil's ExceptionCatchingSource: keeps a read failure for the decoder to rethrow. */
class ExceptionCatchingSource(delegate: Source) : ForwardingSource(delegate) {
    @JvmField var exception: Exception? = null

    override fun read(sink: Buffer, byteCount: Long): Long = try {
        super.read(sink, byteCount)
    } catch (e: Exception) {
        exception = e
        throw e
    }
}

/** Coil's ExifUtils: the paint that transformed bitmaps are drawn with; MIME_TYPES those whose EXIF data RESPECT_PERFORMANCE reads. */
object ExifUtils {
    @JvmField val PAINT = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)
    @JvmField val MIME_TYPES: Set<String> = setOf("image/jpeg", "image/webp", "image/heic", "image/heif")
}

/** Coil's ExifData; NONE = no rotation, no flip. */
class ExifData(@JvmField val rotationDegrees: Int, @JvmField val isFlipped: Boolean) {
    companion object {
        @JvmField val NONE = ExifData(0, false)
    }
}

/** androidx ExifInterface, handed on to the framework's; values come decoded. */
class ExifInterface(input: InputStream) {
    private val exif = FrameworkExifInterface(input)
    @JvmField val byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN

    fun getExifAttribute(tag: String): ExifAttribute? = exif.getAttribute(tag)?.let { ExifAttribute(it) }
}

/** androidx ExifInterface's ExifAttribute. */
class ExifAttribute(private val text: String) {
    fun getIntValue(order: ByteOrder): Int = text.toInt()
}

/** Coil's ExifInterfaceInputStream: available() is large until the end, ExifInterface takes it as the length. */
class ExifInterfaceInputStream(input: InputStream) : FilterInputStream(input) {
    private var availableBytes = 1 shl 30

    override fun read(): Int = counted(super.read())

    override fun read(b: ByteArray, off: Int, len: Int): Int = counted(super.read(b, off, len))

    override fun available(): Int = availableBytes

    private fun counted(read: Int): Int {
        if (read == -1) availableBytes = 0
        return read
    }
}

/** coil-compose AsyncImagePainter: request is its request state. */
class AsyncImagePainter(@JvmField val request: MutableState)

/** Coil's ImageRequest. */
class ImageRequest(data: Any?)
