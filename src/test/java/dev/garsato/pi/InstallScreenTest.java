package dev.garsato.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J2: the install screen for an archive given by a VIEW intent. */
@RunWith(RobolectricTestRunner.class)
public class InstallScreenTest {
    static File archive(String... apks) throws Exception {
        File file = File.createTempFile("archive", ".apks");
        if (apks.length == 1) {
            Files.copy(Path.of("src/test/data", apks[0]), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return file;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String apk : apks) {
                zip.putNextEntry(new ZipEntry(apk.equals("sample.apk") ? "base.apk" : apk));
                zip.write(Files.readAllBytes(Path.of("src/test/data", apk)));
            }
        }
        return file;
    }

    static void settle(InstallActivity activity) throws InterruptedException {
        for (int i = 0; i < 1000 && !activity.loading.isCompleted(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static InstallActivity open(File archive) throws Exception {
        InstallActivity activity = Robolectric.buildActivity(InstallActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive))).setup().get();
        settle(activity);
        return activity;
    }

    private static String text(InstallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheArchiveOfAPackageNotInstalled() throws Exception {
        InstallActivity activity = open(archive("sample.apk"));
        assertEquals("Sample dev.garsato.sample\n2.0 (2)\nMax 35, target 34, min 21", text(activity, R.id.target));
        assertEquals("", text(activity, R.id.previous));
        assertEquals("Size: 635 B", text(activity, R.id.size));
    }

    @Test
    public void comparesWithTheInstalledVersion() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "dev.garsato.sample";
        info.versionName = "1.0";
        info.setLongVersionCode(1);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Old";
        info.applicationInfo.minSdkVersion = 21;
        info.applicationInfo.targetSdkVersion = 33;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        InstallActivity activity = open(archive("sample.apk"));
        assertEquals("Old dev.garsato.sample\n1.0 (1)\nMax ?, target 33, min 21", text(activity, R.id.previous));
        assertEquals("Sample dev.garsato.sample\n1.0 (1) → 2.0 (2)\nMax ? → 35, target 33 → 34, min 21",
                text(activity, R.id.target));
    }

    @Test
    public void aBundleCountsEverySplitAndAddsTheChosenOnes() throws Exception {
        InstallActivity activity = open(archive("sample.apk", "config.en.apk", "config.fr.apk"));
        assertEquals(635 + 551 + 544, activity.viewModel.totalSize.getLongValue());
        assertEquals(1, activity.viewModel.addedItems.size());
        assertEquals("config.en.apk", ((SizeEntry) activity.viewModel.addedItems.get(0)).name);
    }

    @Test
    public void aFileThatIsNoArchiveShowsTheErrorAndKeepsTheSnapshot() throws Exception {
        InstallActivity activity = open(archive("sample.apk"));
        InstallSnapshot loaded = activity.viewModel.snapshot;
        File junk = File.createTempFile("junk", ".apk");
        Files.writeString(junk.toPath(), "no archive");

        activity.handle(new Intent(Intent.ACTION_VIEW, Uri.fromFile(junk)));
        settle(activity);
        assertTrue(activity.viewModel.appState.getValue() instanceof ErrorState);
        assertTrue(text(activity, R.id.error).contains("Exception"));
        assertSame(loaded, activity.viewModel.snapshot);
    }
}
