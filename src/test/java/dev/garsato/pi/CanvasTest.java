/*
 * Robolectric tests with native graphics that check AndroidCanvas pixel by pixel as it draws into
 * a 40x40 ARGB bitmap through a framework Canvas. Points and sizes are passed as longs that pack
 * two floats or two ints; pack builds the float form. setUp attaches the bitmap's canvas and turns
 * the shared paint red before each test. drawParagraphs and cornerRadiusToString are also checked
 * here.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** AndroidCanvas on a framework canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {
    Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    AndroidCanvas canvas = new AndroidCanvas();
    AndroidPaint red = new AndroidPaint(new Paint());

    /**
     * The raw bits of x go in the high 32 bits and those of y in the low 32. The mask stops the
     * sign extension of y from overwriting x. For example, pack(2, 5.5f) is 0x4000000040B00000.
     */
    static long pack(float x, float y) {
        return ((long) Float.floatToRawIntBits(x) << 32) | (Float.floatToRawIntBits(y) & 0xFFFFFFFFL);
    }

    @Before
    public void setUp() {
        canvas.canvas = new Canvas(bitmap);
        red.internalPaint.setColor(Color.RED);
    }

    @Test
    public void shapesLandAtPackedCoordinates() {
        // The line runs along y 5.5 from x 2 to x 30, so pixel (20, 5) turns red. After the
        // translate by 10, the circle at (10, 30) is drawn around (20, 30), so (10, 30) stays
        // empty.
        canvas.drawLine(pack(2, 5.5f), pack(30, 5.5f), red);
        canvas.translate(10, 0);
        canvas.drawCircle(2, pack(10, 30), red);
        assertEquals(Color.RED, bitmap.getPixel(20, 5));
        assertEquals(Color.RED, bitmap.getPixel(20, 30));
        assertEquals(0, bitmap.getPixel(10, 30));
        assertEquals(0, bitmap.getPixel(5, 20));
    }

    @Test
    public void imageRectTakesPackedIntsAndDrawsAtOrigin() {
        Bitmap source = Bitmap.createBitmap(60, 70, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        // The packed ints give source offset (10, 20) and size (30, 40), hence Rect(10, 20, 40,
        // 60). The destination is size (5, 6) at the origin, so (4, 5) is blue while (5, 6) is
        // just outside.
        canvas.drawImageRect(new AndroidImageBitmap(source), 10L << 32 | 20, 30L << 32 | 40, 5L << 32 | 6, red);
        assertEquals(new android.graphics.Rect(10, 20, 40, 60), canvas.srcRect);
        assertEquals(new android.graphics.Rect(0, 0, 5, 6), canvas.dstRect);
        assertEquals(Color.BLUE, bitmap.getPixel(4, 5));
        assertEquals(0, bitmap.getPixel(5, 6));
    }

    @Test
    public void clipsAndMatrices() {
        canvas.save();
        // With 0 as the last argument, the rect is cut out. Pixel (10, 10) inside it stays empty,
        // while (30, 10) outside turns red. restore then drops the clip.
        canvas.clipRect(0, 0, 20, 40, 0);
        canvas.drawRect(0, 0, 40, 40, red);
        canvas.restore();
        assertEquals(0, bitmap.getPixel(10, 10));
        assertEquals(Color.RED, bitmap.getPixel(30, 10));

        // The matrix is 4x4 in column-major order, so entries 12 and 13 hold the x and y
        // translation.
        float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        canvas.concat(m);
        assertTrue(canvas.canvas.getMatrix().isIdentity());
        m[12] = 5;
        m[13] = 7;
        canvas.concat(m);
        Matrix expected = new Matrix();
        expected.setTranslate(5, 7);
        assertEquals(expected, canvas.canvas.getMatrix());

        Path square = new Path();
        square.addRect(0, 0, 3, 3, Path.Direction.CW);
        // Under the 5, 7 translation, the 3x3 clip covers pixels 5 to 7 across and 7 to 9 down.
        // (6, 8) therefore turns red and (10, 15) does not. The empty path draws nothing.
        canvas.clipPath(new AndroidPath(square));
        canvas.drawPath(new AndroidPath(new Path()), red);
        canvas.drawRect(0, 0, 40, 40, red);
        assertEquals(Color.RED, bitmap.getPixel(6, 8));
        assertEquals(0, bitmap.getPixel(10, 15));
    }

    @Test
    public void paragraphsArePaintedOneBelowTheOther() {
        // Each paragraph paints a 1x1 rect at its own origin and reports a height of 5. Red pixels
        // at y 0 and 5 show that each paragraph is moved below the one before. The red pixel at y
        // 10 from the drawRect afterwards shows the canvas is left shifted by the total height.
        TextParagraph line = new TextParagraph() {
            public void paint(DrawCanvas c, DrawBrush b, float a, ShadowSpec s, DecorationSpec d, StrokeSpec st) {
                c.drawRect(0, 0, 1, 1, red);
            }

            public float height() {
                return 5;
            }
        };
        BaseUtilsKt.drawParagraphs(new ParagraphGroup(List.of(new ParagraphEntry(line), new ParagraphEntry(line))), canvas,
                new SolidColorBrush(0), 1, new ShadowSpec(), new DecorationSpec(), new StrokeSpec());
        canvas.drawRect(0, 0, 1, 1, red);
        for (int y : new int[] {0, 5, 10}) assertEquals(Color.RED, bitmap.getPixel(0, y));
    }

    @Test
    public void radiiPrintCircularWhenEqual() {
        // Equal x and y radii print in the circular form; unequal ones print both values.
        assertEquals("CornerRadius.circular(1.5)", BaseUtilsKt.cornerRadiusToString(pack(1.5f, 1.5f)));
        assertEquals("CornerRadius.elliptical(1.0, 2.0)", BaseUtilsKt.cornerRadiusToString(pack(1, 2)));
    }
}
