package dev.garsato.pi;

import android.os.IBinder;
import android.os.ServiceManager;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;

/** Host stand-in: Robolectric's ServiceManager drops addService and has no "package"; this one keeps what is added. */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class HostServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> added = new HashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        added.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = added.get(name);
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    @Resetter
    public static void reset() {
        added.clear();
        ShadowServiceManager.reset();
    }
}
