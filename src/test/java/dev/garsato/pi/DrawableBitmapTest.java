/*
 * Robolectric test with native graphics of drawableToBitmap. It covers sizing with FIT, the
 * requested config, restoring the drawable's bounds, and returning a BitmapDrawable's own bitmap
 * when it already fits.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import android.graphics.*;
import android.graphics.drawable.*;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** drawables drawn into bitmaps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawableBitmapTest {
    @Test
    public void drawnAtTheRequestedSizeUnlessItsBitmapFits() {
        Bitmap source = Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        BitmapDrawable drawable = new BitmapDrawable(null, source);
        drawable.setBounds(1, 2, 3, 4);
        // A 10x5 source fitted into 20x20 keeps its 2:1 ratio and becomes 20x10. Its height is
        // therefore 10 and its far corner (19, 9) is blue.
        Bitmap drawn = BaseUtilsKt.drawableToBitmap(drawable, Bitmap.Config.RGB_565, new PixelSize(20, 20), ScaleMode.FIT, false);
        assertEquals(List.of(Bitmap.Config.RGB_565, 10, Color.BLUE), List.of(drawn.getConfig(), drawn.getHeight(), drawn.getPixel(19, 9)));
        // The drawable's bounds are put back after drawing.
        assertEquals(new Rect(1, 2, 3, 4), drawable.getBounds());
        // With FIT, 20x5 gives the source's own 10x5, so no config is requested and the same
        // bitmap object comes back.
        assertSame(source, BaseUtilsKt.drawableToBitmap(drawable, null, new PixelSize(20, 5), ScaleMode.FIT, false));
        drawn = BaseUtilsKt.drawableToBitmap(new ColorDrawable(Color.RED), Bitmap.Config.HARDWARE, PixelSize.Original, ScaleMode.FIT, false);
        // A HARDWARE request comes back as ARGB_8888. A red pixel at (511, 511) shows that the
        // original size of a ColorDrawable gives a bitmap at least 512 pixels on each side.
        assertEquals(List.of(Bitmap.Config.ARGB_8888, Color.RED), List.of(drawn.getConfig(), drawn.getPixel(511, 511)));
    }
}
