/*
 * Decodes images generated at test time through BitmapFactoryDecoder, run by a TaskDispatcher. The
 * tests check sampling and scaling against a target box under each ScaleMode, EXIF rotation under
 * each ExifOrientationPolicy, and the error for bytes that are not an image. NATIVE graphics mode
 * gives real encoding, decoding and pixel reads. decode keeps the whole DecodeResult in a field,
 * so a test can inspect isSampled after taking the bitmap.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import java.io.*;
import java.nio.file.Files;
import okio.Buffer;
import okio.BufferedSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDecodingTest {
    /**
     * Overwritten by each decode; assertions on it refer to the latest call.
     */
    private DecodeResult result;

    private Bitmap decode(byte[] bytes, PixelSize size, ScaleMode scale, ExifOrientationPolicy policy) {
        ImageSource source = new ImageSource() {
            // A new Buffer for each call, so every read of the source starts at the first byte.
            public BufferedSource source() { return new Buffer().write(bytes); }
            public ImageSourceMetadata metadata() { return null; }
        };
        DecodeOptions options = new DecodeOptions(RuntimeEnvironment.getApplication(), null, null, size, scale, false, false, true);
        result = (DecodeResult) new TaskDispatcher(7, new BitmapFactoryDecoder(source, options, policy)).invoke();
        return ((BitmapDrawable) result.drawable).getBitmap();
    }

    /** Left half red, right half blue. */
    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits the blue fill to the right half, x from width/2 to width; for a width of
        // 400 that is 200 to 400.
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100: PNG is lossless and ignores it, and JPEG stays close enough to the pure
        // colors for the pixel checks, which use thresholds above 200.
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    @Test
    public void largeImageIsSampledAndScaledByScaleMode() {
        byte[] png = image(400, 300, Bitmap.CompressFormat.PNG);
        PixelSize box = new PixelSize(100, 100);
        // FILL samples by 2 and scales 200x150 by 2/3; FIT samples by 4 and needs no scaling.
        Bitmap fill = decode(png, box, ScaleMode.FILL, ExifOrientationPolicy.RESPECT_PERFORMANCE);
        assertTrue(fill.getWidth() == 133 && fill.getHeight() == 100 && result.isSampled);
        Bitmap fit = decode(png, box, ScaleMode.FIT, ExifOrientationPolicy.RESPECT_PERFORMANCE);
        assertTrue(fit.getWidth() == 100 && fit.getHeight() == 75 && result.isSampled);
        // PixelSize.Original decodes the full 400 px width with no sampling.
        assertEquals(400, decode(png, PixelSize.Original, ScaleMode.FIT, ExifOrientationPolicy.RESPECT_ALL).getWidth());
        assertFalse(result.isSampled);
    }

    @Test
    public void exifOrientationTurnsTheImageUnlessIgnored() throws Exception {
        File file = File.createTempFile("exif", ".jpg");
        Files.write(file.toPath(), image(40, 20, Bitmap.CompressFormat.JPEG));
        // ExifInterface saves attributes to a file path, hence the temporary file; orientation 6
        // is ExifInterface.ORIENTATION_ROTATE_90.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // The bytes are already read, so the file is no longer needed.
        file.delete();

        Bitmap turned = decode(jpeg, PixelSize.Original, ScaleMode.FIT, ExifOrientationPolicy.RESPECT_PERFORMANCE);
        // A 40x20 image rotated a quarter turn comes out 20x40.
        assertTrue(turned.getWidth() == 20 && turned.getHeight() == 40);
        // Turned 90 degrees clockwise: the left (red) half is now on top.
        assertTrue(Color.red(turned.getPixel(10, 5)) > 200 && Color.blue(turned.getPixel(10, 35)) > 200);
        // IGNORE leaves the stored 40x20 layout.
        assertEquals(40, decode(jpeg, PixelSize.Original, ScaleMode.FIT, ExifOrientationPolicy.IGNORE).getWidth());
    }

    @Test
    public void bytesThatAreNoImageThrow() {
        // Plain text bytes make BitmapFactory return null, which the decoder reports as this
        // IllegalStateException.
        assertTrue(assertThrows(IllegalStateException.class, () -> decode("no image".getBytes(), PixelSize.Original,
                ScaleMode.FIT, ExifOrientationPolicy.RESPECT_ALL)).getMessage().startsWith("BitmapFactory returned a null bitmap."));
    }
}
