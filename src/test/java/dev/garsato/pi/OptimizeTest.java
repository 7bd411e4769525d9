package dev.garsato.pi;

import static org.junit.Assert.*;

import android.os.ServiceManager;
import dev.garsato.pi.service.InstallService;
import java.util.List;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** J4: InstallTask label 1 optimizes an installed package through the privileged server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostServiceManager.class)
public class OptimizeTest {
    private final HostPackageService packages = new HostPackageService();

    private Object optimize() {
        ServiceManager.addService("package", packages);
        InstallService service = Robolectric.buildService(InstallService.class).create().get();
        return new InstallTask(service, "p", null, 1).invokeSuspend(Unit.INSTANCE);
    }

    @Test
    public void clearsTheProfileThenOptimizes() {
        assertEquals(true, optimize());
        ShadowSystemProperties.override("pm.dexopt.install", "verify");
        assertEquals(true, optimize());
        assertEquals(List.of("clear p", "dexopt p speed-profile", "clear p", "dexopt p verify"), packages.calls);
    }

    @Test
    public void falseOrFailureIsLoggedAndFalse() {
        packages.answer = false;
        assertEquals(false, optimize());
        packages.answer = new SecurityException("denied");
        assertEquals(false, optimize());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("InstallService");
        assertEquals("Failed to optimize p", logs.get(0).msg);
        assertTrue(logs.get(1).msg.contains("SecurityException: denied"));
    }
}
