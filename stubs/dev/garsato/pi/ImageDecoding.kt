// Stands in for Coil's decoder parts (source, options, EXIF reading, result) and okio's buffered sources, handed on to okio and the framework.
package dev.garsato.pi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import java.io.Closeable
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.ByteOrder
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

/** Coil's ImageSource.Metadata; R8 merged okio's buffer() into the same name. */
open class jt0 {
    companion object {
        @JvmStatic fun n(source: Source): tq1 = tq1(source.buffer())
    }
}

/** Coil's ResourceMetadata: the density of the resource the image comes from. */
class vt1(@JvmField val s: Int) : jt0()

/** Coil's ImageSource: f() its bytes, e() where they come from. */
abstract class so0 {
    abstract fun f(): BufferedSource

    abstract fun e(): jt0?
}

/** Coil's Options: context, config, colour space, size, scale, allowInexactSize, allowRgb565, premultiplied. */
class ah1(
    @JvmField val a: Context, @JvmField val b: Bitmap.Config?, @JvmField val c: ColorSpace?,
    @JvmField val d: PixelSize, @JvmField val e: ScaleMode,
    @JvmField val f: Boolean, @JvmField val g: Boolean, @JvmField val h: Boolean
)

enum class kc0 { IGNORE, RESPECT_PERFORMANCE, RESPECT_ALL }

/** Coil's BitmapFactoryDecoder. */
class ej(@JvmField val a: so0, @JvmField val b: ah1, @JvmField val d: kc0)

/** Coil's DecodeResult: the drawable and whether it was sampled. */
class u10(@JvmField val a: Drawable, @JvmField val b: Boolean)

/** Coil's ExceptionCatchingSource: keeps a read failure for the decoder to rethrow. */
class bj(delegate: Source) : ForwardingSource(delegate) {
    @JvmField var f: Exception? = null

    override fun read(sink: Buffer, byteCount: Long): Long = try {
        super.read(sink, byteCount)
    } catch (e: Exception) {
        f = e
        throw e
    }
}

/** okio's RealBufferedSource. */
class tq1(@JvmField val source: BufferedSource) : Closeable {
    override fun close() = source.close()
}

/** okio's PeekSource: reads ahead without consuming. */
class yk1(upstream: tq1) : ForwardingSource(upstream.source.peek())

/** okio's RealBufferedSource.inputStream(). */
class sq1(buffered: tq1) : FilterInputStream(buffered.source.inputStream())

object lc0 {
    @JvmField val a = Paint(Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)
}

/** MIME types whose EXIF data RESPECT_PERFORMANCE reads. */
object mc0 {
    @JvmField val a: Set<String> = setOf("image/jpeg", "image/webp", "image/heic", "image/heif")
}

/** Coil's ExifData: b degrees, a flipped; c = none. */
class zb0(@JvmField val b: Int, @JvmField val a: Boolean) {
    companion object {
        @JvmField val c = zb0(0, false)
    }
}

/** androidx ExifInterface, handed on to the framework's; values come decoded, e is the byte order. */
class gc0(input: InputStream) {
    private val exif = ExifInterface(input)
    @JvmField val e: ByteOrder = ByteOrder.BIG_ENDIAN

    fun c(tag: String): cc0? = exif.getAttribute(tag)?.let { cc0(it) }

    companion object {
        @JvmField val k = false
    }
}

/** ExifAttribute.getIntValue. */
class cc0(private val text: String) {
    fun e(order: ByteOrder): Int = text.toInt()
}

/** Coil's ExifInterfaceInputStream: available() is large until the end, ExifInterface takes it as the length. */
class hc0(input: InputStream) : FilterInputStream(input) {
    private var availableBytes = 1 shl 30

    override fun read(): Int = counted(super.read())

    override fun read(b: ByteArray, off: Int, len: Int): Int = counted(super.read(b, off, len))

    override fun available(): Int = availableBytes

    private fun counted(read: Int): Int {
        if (read == -1) availableBytes = 0
        return read
    }
}

/** coil-compose AsyncImagePainter: u is its request state. */
class jg(@JvmField val u: MutableState)

/** Coil's ImageRequest. */
class qo0(data: Any?)
