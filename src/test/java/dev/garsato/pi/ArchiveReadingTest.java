/*
 * Robolectric tests that pass readApkInfo a file descriptor for a plain APK, for zips built on the
 * fly from fixtures under src/test/data, and for archives it must reject. read opens a file and
 * hands over its descriptor. zip writes a temporary archive whose entries copy fixture APKs or
 * hold filler text. assertSample checks the fields that every accepted case shares for the sample
 * package. The whole class runs with ShadowApkAssetsFd in place.
 */
package dev.garsato.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** readApkInfo on a plain APK, a split bundle, a zip with one APK, and the archives it refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowApkAssetsFd.class)
public class ArchiveReadingTest {
    static final File DIR = new File("src/test/data");

    /**
     * The stream is closed on return, so readApkInfo must finish using the descriptor before it
     * returns.
     */
    static ApkArchiveInfo read(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BaseUtilsKt.readApkInfo(in.getFD());
        }
    }

    /** A zip of name/source pairs: a source is an APK under src/test/data, or else the entry's text. */
    static File zip(String... pairs) throws Exception {
        // The temporary archive is removed when the JVM exits.
        File file = File.createTempFile("bundle", ".zip");
        file.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments alternate as entry name, then source. For example, zip("r.txt", "x",
            // "a.apk", "sample.apk") writes two entries. An odd count fails on pairs[i + 1].
            for (int i = 0; i < pairs.length; i += 2) {
                out.putNextEntry(new ZipEntry(pairs[i]));
                File apk = new File(DIR, pairs[i + 1]);
                // A source with no fixture file of that name, such as "x", is written as its own
                // bytes, which makes that entry something other than an APK.
                out.write(apk.exists() ? Files.readAllBytes(apk.toPath()) : pairs[i + 1].getBytes());
            }
        }
        return file;
    }

    static void assertSample(AppInfoItem info) {
        assertEquals("dev.garsato.sample", info.packageName);
        assertEquals("2.0", info.name);
        assertEquals(2L, info.getVersionCode());
        assertEquals(21, info.sdkMin);
        assertEquals(34, info.sdkTarget);
        assertEquals(35, info.sdkMax);
        // Label and icon are references, resolved through the APK's own resources.
        assertEquals("Sample", info.label.toString());
        assertNotNull(info.icon);
    }

    @Test
    public void plainApkGivesItsManifestAndFileLength() throws Exception {
        File apk = new File(DIR, "sample.apk");
        ApkArchiveInfo info = read(apk);
        assertSample(info.target);
        // A bare APK has no entry name, and its base size is the length of the whole file.
        assertEquals("", info.entryName);
        assertEquals(apk.length(), info.baseSize);
        assertTrue(info.items.isEmpty());
    }

    @Test
    public void bundleGivesBaseAndOneRowPerReadableSplit() throws Exception {
        // toc.pb, the text-only splits/junk.apk and nocode.apk give no rows. base.apk supplies the
        // target, and the two config splits give rows in archive order.
        ApkArchiveInfo info = read(zip("toc.pb", "x", "config.fr.apk", "config.fr.apk", "base.apk", "sample.apk",
                "splits/config.en.apk", "config.en.apk", "splits/junk.apk", "x", "nocode.apk", "nocode.apk"));
        assertSample(info.target);
        assertEquals("base.apk", info.entryName);
        assertEquals(new File(DIR, "sample.apk").length(), info.baseSize);
        // Only the two config splits are listed, fr first because it was written first.
        assertEquals(2, info.items.size());
        SizeEntry fr = (SizeEntry) info.items.get(0);
        SizeEntry en = (SizeEntry) info.items.get(1);
        assertEquals("config.fr.apk", fr.name);
        assertEquals(new File(DIR, "config.fr.apk").length(), fr.size());
        assertEquals("splits/config.en.apk", en.name);
        // The config split for the device's language (en) is required; another one is left out.
        assertTrue(en.isSelected() && en.isRequired());
        assertFalse(fr.isSelected() || fr.isRequired());
    }

    @Test
    public void zipWithOneApkGivesThatEntry() throws Exception {
        ApkArchiveInfo info = read(zip("readme.txt", "x", "app/sample.apk", "sample.apk"));
        assertSample(info.target);
        assertEquals("app/sample.apk", info.entryName);
        assertEquals(new File(DIR, "sample.apk").length(), info.baseSize);
        assertTrue(info.items.isEmpty());
    }

    @Test
    public void refusedArchives() throws Exception {
        // Both a zip with no APK and a zip with two APKs but no base.apk are refused.
        for (File file : new File[] {zip("readme.txt", "x"), zip("a.apk", "sample.apk", "b.apk", "config.en.apk")}) {
            assertEquals("Unsupported ZIP", assertThrows(IllegalArgumentException.class, () -> read(file)).getMessage());
        }
        // A manifest without a version code is refused even when the file is a plain APK.
        assertEquals("VersionCode not set",
                assertThrows(IllegalArgumentException.class, () -> read(new File(DIR, "nocode.apk"))).getMessage());
    }
}
