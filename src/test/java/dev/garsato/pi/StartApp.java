/*
 * Opens InstallActivity under Robolectric with native graphics, on the archive named by the
 * pi.archive system property. It prints the non-empty texts of five views, then draws the window's
 * decor view into a bitmap and saves it as a PNG. When pi.archive is absent, Assume marks the run
 * as skipped rather than failed.
 */
package dev.garsato.pi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command (not a test): prints the screen for -Dpi.archive, saves it as -Dpi.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowApkAssetsFd.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String archive = System.getProperty("pi.archive");
        Assume.assumeTrue("no -Dpi.archive", archive != null);
        InstallActivity activity = InstallScreenTest.open(null, new File(archive).getAbsoluteFile());
        // Each id is cast to a TextView; empty views print nothing, and a disabled one gets "
        // (disabled)" appended.
        for (int id : new int[] {R.id.previous, R.id.target, R.id.size, R.id.error, R.id.install}) {
            TextView view = activity.findViewById(id);
            if (view.length() > 0) System.out.println(view.getText() + (view.isEnabled() ? "" : " (disabled)"));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Falls back to install-screen.png in the working directory; the quality value 100 has no
        // effect for PNG, which is lossless.
        File png = new File(System.getProperty("pi.png", "install-screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }
}
