package dev.garsato.pi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;

import dev.garsato.pi.service.InstallService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J3: the install service writes the request into a session, commits it and reports failures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostInstallerSession.class)
public class InstallServiceTest {
    @Before
    public void reset() {
        HostInstallerSession.written.clear();
        HostInstallerSession.status = PackageInstaller.STATUS_SUCCESS;
    }

    /** Starts the service with the intent and waits until it stops itself. */
    private static void run(Intent intent) throws InterruptedException {
        InstallService service = Robolectric.buildService(InstallService.class, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void install(File archive, String... names) throws InterruptedException {
        InstallRequest request = new InstallRequest(Uri.fromFile(archive), "dev.garsato.sample",
                new InstallRequest.Info("Sample", "2.0"), List.of(names));
        InstallService.pendingTasks.add(request.archive);
        run(new Intent().putExtra(IntentExtras.TASK, request));
        assertTrue(InstallService.pendingTasks.isEmpty());
    }

    private static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void writesAPlainApkWholeAndCommits() throws Exception {
        install(InstallScreenTest.archive("sample.apk"));
        assertEquals(List.of("base.apk=635/635"), HostInstallerSession.written);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void writesOnlyTheChosenEntriesOfABundle() throws Exception {
        install(InstallScreenTest.archive("sample.apk", "config.en.apk", "config.fr.apk"), "base.apk", "config.en.apk");
        assertEquals(List.of("base.apk=635/635", "config.en.apk=551/551"), HostInstallerSession.written);
    }

    @Test
    public void aFailedInstallPostsTheRequestsNotification() throws Exception {
        HostInstallerSession.status = PackageInstaller.STATUS_FAILURE;
        install(InstallScreenTest.archive("sample.apk"));
        File junk = File.createTempFile("junk", ".apks");
        Files.writeString(junk.toPath(), "no archive");
        install(junk, "base.apk");

        assertEquals(2, notifications().size());
        Notification posted = notifications().get(0);
        assertEquals("Sample", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2.0", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anIntentWithoutARequestDoesNothing() throws Exception {
        run(new Intent());
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
