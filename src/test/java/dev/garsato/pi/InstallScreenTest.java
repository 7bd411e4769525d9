/*
 * Drives InstallActivity with ACTION_VIEW intents for files under src/test/data, or for a
 * temporary .apks zip built from them. It waits until the activity's loading job completes, then
 * checks the text views and the view model state. open either launches a new activity or hands a
 * further intent to the existing one, so a test can show a sequence of archives on one screen.
 * data and bundle are static because InstallServiceTest reuses them.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** the install screen for an archive given by a VIEW intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowApkAssetsFd.class)
public class InstallScreenTest {
    /**
     * Relative path, so the tests must run from the module directory.
     */
    static File data(String name) {
        return new File("src/test/data", name);
    }

    /**
     * Builds a zip holding each named file whole; "sample.apk" is stored as "base.apk" and other
     * names are kept. The temporary file is left in place.
     */
    static File bundle(String... apks) throws Exception {
        File file = File.createTempFile("archive", ".apks");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String apk : apks) {
                zip.putNextEntry(new ZipEntry(apk.equals("sample.apk") ? "base.apk" : apk));
                zip.write(Files.readAllBytes(data(apk).toPath()));
            }
        }
        return file;
    }

    static InstallActivity open(InstallActivity activity, File archive) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive));
        // A null activity is built with the intent and taken through setup; an existing one gets
        // the intent through handle and keeps its view model.
        if (activity == null) activity = Robolectric.buildActivity(InstallActivity.class, view).setup().get();
        else activity.handle(view);
        // Polls up to 6000 times at 10 ms, about 60 seconds, for loading to finish, then idles the
        // main looper to run the UI updates it posted. A timeout is not reported here but shows up
        // as failed assertions.
        for (int i = 0; i < 6000 && !activity.loading.isCompleted(); i++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(InstallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheArchiveThenAnErrorForNoArchive() throws Exception {
        InstallActivity activity = open(null, data("sample.apk"));
        // Each line holds the label and package, then the version name with its code in
        // parentheses, then the max, target and min SDK.
        assertEquals("Sample dev.garsato.sample\n2.0 (2)\nMax 35, target 34, min 21", text(activity, R.id.target));
        assertEquals("", text(activity, R.id.previous));
        assertEquals("Size: " + Formatter.formatFileSize(activity, data("sample.apk").length()), text(activity, R.id.size));
        InstallSnapshot loaded = activity.viewModel.snapshot;
        // The test's own source file is not an archive, so loading fails.
        open(activity, data("../java/dev/garsato/pi/InstallScreenTest.java"));
        assertTrue(activity.viewModel.appState.getValue() instanceof ErrorState);
        assertTrue(text(activity, R.id.error).contains("Exception"));
        // A failed load keeps the previous snapshot but disables install.
        assertSame(loaded, activity.viewModel.snapshot);
        assertFalse(activity.findViewById(R.id.install).isEnabled());
        open(activity, data("sample.apk"));
        // A later successful load clears the error text.
        assertEquals("", text(activity, R.id.error));
    }

    @Test
    public void comparesWithTheInstalledVersion() throws Exception {
        // An installed package at version 1.0 (1) with target 33; its max and min SDK are not
        // given, so they show as "?".
        PackageInfo info = new PackageInfo();
        info.packageName = "dev.garsato.sample";
        info.versionName = "1.0";
        info.setLongVersionCode(1);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.nonLocalizedLabel = "Old";
        info.applicationInfo.targetSdkVersion = 33;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        InstallActivity activity = open(null, data("sample.apk"));
        assertEquals("Old dev.garsato.sample\n1.0 (1)\nMax ?, target 33, min ?", text(activity, R.id.previous));
        // Each value is shown as installed → archive.
        assertEquals("Sample dev.garsato.sample\n1.0 (1) → 2.0 (2)\nMax ? → 35, target 33 → 34, min ? → 21",
                text(activity, R.id.target));
    }

    @Test
    public void aBundleCountsAllSplitsAndAddsChosenOnes() throws Exception {
        InstallViewModel model = open(null, bundle("sample.apk", "config.en.apk", "config.fr.apk")).viewModel;
        long all = data("sample.apk").length() + data("config.en.apk").length() + data("config.fr.apk").length();
        // totalSize counts every split in the bundle, while addedItems lists only config.en.apk.
        assertEquals(all, model.totalSize.getLongValue());
        assertEquals(1, model.addedItems.size());
        assertEquals("config.en.apk", ((SizeEntry) model.addedItems.get(0)).name);
    }
}
