/*
 * Shadows ServiceManager so that services added by a test can be found: addService stores binders
 * in a static map, and getService answers from that map before the default shadow's lookup. The
 * map outlives a single test unless the @Resetter runs. The nested AppOpsStub shadows
 * IAppOpsService.Stub.asInterface and hands the binder to the framework's own method through a
 * Robolectric reflector.
 */
package dev.garsato.pi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.IBinder;
import android.os.ServiceManager;
import com.android.internal.app.IAppOpsService;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Host stand-in: Robolectric's ServiceManager drops addService and has no "package"; this one keeps what is added. */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class HostServiceManager extends ShadowServiceManager {
    /**
     * Static because the shadowed methods are static; one map serves every caller.
     */
    private static final Map<String, IBinder> added = new HashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        added.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = added.get(name);
        // An added binder overrides the default one under the same name.
        return binder != null ? binder : ShadowServiceManager.getService(name);
    }

    @Resetter
    public static void reset() {
        added.clear();
        // Clears the parent shadow's state too, so neither store carries services into the next
        // test.
        ShadowServiceManager.reset();
    }

    /** Host stand-in: Robolectric's IAppOpsService.Stub.asInterface gives an empty proxy; this is the framework's. */
    @Implements(value = IAppOpsService.Stub.class, isInAndroidSdk = false)
    public static class AppOpsStub {
        @Implementation
        protected static IAppOpsService asInterface(IBinder binder) {
            // @Direct calls the unshadowed framework method; a normal call to
            // IAppOpsService.Stub.asInterface would land back in this shadow and recurse.
            return reflector(Framework.class).asInterface(binder);
        }

        @ForType(IAppOpsService.Stub.class)
        interface Framework {
            @Static @Direct IAppOpsService asInterface(IBinder binder);
        }
    }
}
