/*
 * Exercises the app's privileged-server plumbing under Robolectric, with the AppOps shadow from
 * HostServiceManager installed. The first test sends an interface transaction through the binder
 * of AppOpsServiceDelegate. It expects the IAppOpsService descriptor back from an object that is
 * not the system "appops" service. The second test checks that ServiceLauncher targets the app's
 * own RootServerService and ShizukuServerService, and that two bindShizuku calls both connect. The
 * third runs DispatchRunnable kinds 4 and 5 to check that a null binding and a disconnection reach
 * the ServiceConnection they carry.
 */
package dev.garsato.pi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import com.android.internal.app.IAppOpsService;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostServiceManager.AppOpsStub.class)
public class PrivilegedServersTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * Records each callback into the shared events list as the name, a sign (+ connected, -
     * disconnected, 0 null binding) and the short class name. Connections also add whether a
     * binder arrived, as in "a+.ShizukuServerServicetrue".
     */
    private ServiceConnection recorder(String name) {
        return new ServiceConnection() {
            public void onServiceConnected(ComponentName c, IBinder b) { events.add(name + "+" + c.getShortClassName() + (b != null)); }
            public void onServiceDisconnected(ComponentName c) { events.add(name + "-" + c.getShortClassName()); }
            public void onNullBinding(ComponentName c) { events.add(name + "0" + c.getShortClassName()); }
        };
    }

    @Test
    public void appOpsAreCalledThroughTheServer() throws Exception {
        IBinder relay = new AppOpsServiceDelegate(app).getService().asBinder();
        assertNotSame(ServiceManager.getService("appops"), relay);
        Parcel reply = Parcel.obtain();
        assertTrue(relay.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0));
        assertEquals(IAppOpsService.class.getName(), reply.readString());
    }

    @Test
    public void serversAreTheAppsOwn() {
        ServiceLauncher launcher = new ServiceLauncher(app);
        assertEquals(new ComponentName(app, RootServerService.class), ((Intent) new TaskDispatcher(0, launcher).invoke()).getComponent());
        UserServiceArgs args = (UserServiceArgs) new TaskDispatcher(27, launcher).invoke();
        assertEquals(new ComponentName(app, ShizukuServerService.class), args.component);
        assertTrue("shizuku".equals(args.processNameSuffix) && !args.daemon);

        launcher.bindShizuku(recorder("a"));
        launcher.bindShizuku(recorder("b"));
        // Robolectric delivers the connection callbacks through the main looper, so neither
        // connection has reported until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.containsAll(List.of("a+.ShizukuServerServicetrue", "b+.ShizukuServerServicetrue")));
    }

    @Test
    public void nullBindingAndDisconnectionReachTheirConnection() {
        ComponentName root = new ComponentName(app, RootServerService.class);
        BinderOwner key = new BinderOwner(root, false);
        new DispatchRunnable(4, recorder("a"), key).run();
        BinderHandle record = new BinderHandle(key, new Binder(), new BinderConnection());
        new DispatchRunnable(5, new BinderPair(record, Runnable::run), recorder("b")).run();
        assertEquals(List.of("a0.RootServerService", "b-.RootServerService"), events);
    }
}
