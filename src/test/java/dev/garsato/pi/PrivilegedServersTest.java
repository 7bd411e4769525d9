package dev.garsato.pi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ServiceManager;
import com.android.internal.app.IAppOpsService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivilegedServersTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private ServiceConnection recorder(String name) {
        return new ServiceConnection() {
            public void onServiceConnected(ComponentName c, IBinder b) { events.add(name + " connected " + c.getShortClassName() + (b != null)); }
            public void onServiceDisconnected(ComponentName c) { events.add(name + " disconnected " + c.getShortClassName()); }
            public void onNullBinding(ComponentName c) { events.add(name + " null " + c.getShortClassName()); }
        };
    }

    @Test
    public void appOpsAreCalledThroughTheServer() throws Exception {
        IBinder raw = ServiceManager.getService("appops");
        IBinder relay = new AppOpsServiceDelegate(app).getService().asBinder();
        assertNotSame(raw, relay);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        assertTrue(relay.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals(IAppOpsService.class.getName(), reply.readString());
    }

    @Test
    public void serversAreTheAppsOwn() {
        ServiceLauncher launcher = new ServiceLauncher(app);
        Intent root = (Intent) new TaskDispatcher(0, launcher).invoke();
        assertEquals(new ComponentName(app, RootServerService.class), root.getComponent());
        b62 args = (b62) new TaskDispatcher(27, launcher).invoke();
        assertEquals(new ComponentName(app, ShizukuServerService.class), args.a);
        assertEquals("shizuku", args.b);
        assertFalse(args.c);

        launcher.bindShizuku(recorder("a"));
        launcher.bindShizuku(recorder("b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.containsAll(List.of("a connected .ShizukuServerServicetrue", "b connected .ShizukuServerServicetrue")));
    }

    @Test
    public void nullBindingAndDisconnectionReachTheirConnection() {
        ComponentName root = new ComponentName(app, RootServerService.class);
        BinderOwner key = new BinderOwner(root, false);
        new DispatchRunnable(4, recorder("a"), key).run();
        BinderHandle record = new BinderHandle(key, new Binder(), new BinderConnection());
        new DispatchRunnable(5, new BinderPair(record, Runnable::run), recorder("b")).run();
        assertEquals(List.of("a null .RootServerService", "b disconnected .RootServerService"), events);
    }
}
