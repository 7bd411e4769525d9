/*
 * Runs InstallService end to end on the host with HostInstallerSession and HostServiceManager as
 * shadows. install registers HostPackageService as the "package" service, queues the request's
 * archive in pendingTasks, and starts the service with the request as an extra. It then idles the
 * main looper until the service stops itself and checks that the queue is empty. Tests compare the
 * session's write log, the package calls, the posted notifications and the logged messages with
 * what each case expects. optimize calls an InstallTask body directly to check the optimization
 * step on its own.
 */
package dev.garsato.pi;

import static dev.garsato.pi.InstallScreenTest.bundle;
import static dev.garsato.pi.InstallScreenTest.data;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.os.ServiceManager;
import dev.garsato.pi.service.InstallService;
import java.io.File;
import java.util.Collections;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** the install service writes a request into a session, commits it and optimizes the installed package. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostInstallerSession.class, HostServiceManager.class})
public class InstallServiceTest {
    // One binder per test; its calls list grows across every install in that test.
    private final HostPackageService packages = new HostPackageService();

    private void install(File archive, String... names) throws Exception {
        // Registered before the service starts, so the service's lookup of "package" finds this
        // binder; adding it again just replaces the map entry.
        ServiceManager.addService("package", packages);
        Intent intent = new Intent();
        if (archive != null) {
            InstallRequest request = new InstallRequest(Uri.fromFile(archive), "dev.garsato.sample",
                    new InstallRequest.Info("Sample", "2.0"), List.of(names));
            // The service must remove the archive by the end; install checks this after destroy.
            InstallService.pendingTasks.add(request.archive);
            intent.putExtra(IntentExtras.TASK, request);
        }
        // Flags 0 and start id 1 for the single start.
        ServiceController<InstallService> service = Robolectric.buildService(InstallService.class, intent).create().startCommand(0, 1);
        // Polls up to 6000 times at 10 ms, idling the main looper each round so posted work runs,
        // until stopSelf is seen.
        for (int i = 0; i < 6000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        service.destroy();
        assertTrue(InstallService.pendingTasks.isEmpty());
    }

    private static String entry(String apk) {
        long size = data(apk).length();
        // The expected session log entry for a whole file: the written size equals the declared
        // length.
        return (apk.equals("sample.apk") ? "base.apk" : apk) + "=" + size + "/" + size;
    }

    @Test
    public void writesAnApkWholeAndABundlesChosenEntries() throws Exception {
        // written is static, so entries from earlier tests are dropped first.
        HostInstallerSession.written.clear();
        install(data("sample.apk"));
        // Only the named entries are written and config.fr.apk is skipped, so the log holds
        // sample.apk twice, once as the single apk and once as the bundle's base.apk, then
        // config.en.apk.
        install(bundle("sample.apk", "config.en.apk", "config.fr.apk"), "base.apk", "config.en.apk");
        assertEquals(List.of(entry("sample.apk"), entry("sample.apk"), entry("config.en.apk")), HostInstallerSession.written);
        List<String> optimized = List.of("clear dev.garsato.sample", "dexopt dev.garsato.sample speed-profile");
        // Each successful install clears the package's profile data and then runs dexopt with
        // speed-profile, so two installs give the pair twice.
        assertEquals(List.of(optimized, optimized).stream().flatMap(List::stream).toList(), packages.calls);
    }

    @Test
    public void aFailedInstallIsNotified() throws Exception {
        // The session reports failure for the first install. status is static, so it is set back
        // before the second install, which fails on a file that is not an archive.
        HostInstallerSession.status = PackageInstaller.STATUS_FAILURE;
        install(data("sample.apk"));
        HostInstallerSession.status = PackageInstaller.STATUS_SUCCESS;
        install(data("../java/dev/garsato/pi/InstallServiceTest.java"), "base.apk");
        List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification notification : posted) {
            assertEquals("Sample", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("2.0", notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Neither failed install reaches the optimization step.
        assertEquals(Collections.emptyList(), packages.calls);
    }

    private Object optimize() {
        ServiceManager.addService("package", packages);
        InstallService service = Robolectric.buildService(InstallService.class).create().get();
        // invokeSuspend runs the task body directly and returns its result, true or false.
        return new InstallTask(service, "p", null, 1).invokeSuspend(Unit.INSTANCE);
    }

    @Test
    public void optimizingFollowsTheFilterAndLogsAFalseAnswerOrAFailure() {
        // With this property set, the dexopt call carries "verify" as its filter instead of
        // speed-profile.
        ShadowSystemProperties.override("pm.dexopt.install", "verify");
        assertEquals(true, optimize());
        packages.answer = false;
        assertEquals(false, optimize());
        packages.answer = new SecurityException("denied");
        assertEquals(false, optimize());
        // Each optimize call records the same pair; only the first pair is checked.
        assertEquals(List.of("clear p", "dexopt p verify"), packages.calls.subList(0, 2));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("InstallService");
        // The first log entry is the failure message, and the second carries the
        // SecurityException's text.
        assertEquals("Failed to optimize p", logs.get(0).msg);
        assertTrue(logs.get(1).msg.contains("SecurityException: denied"));
    }

    @Test
    public void noRequestDoesNothing() throws Exception {
        install(null);
        // Without a request extra, the service opens no installer session.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
