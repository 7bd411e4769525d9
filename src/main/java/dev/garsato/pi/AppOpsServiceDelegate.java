/*
 * The constructor binds the privileged server and waits for its binder. The app-ops interface is
 * built on the first getService() call and reused after that.
 */
package dev.garsato.pi;

import android.content.Context;

import com.android.internal.app.IAppOpsService;

import kotlin.Lazy;
import kotlin.LazyKt;

/** The system app-ops service, called through the privileged server (TaskDispatcher kind 4). */
public final class AppOpsServiceDelegate {
    public final BinderWrapper binderProxy;
    public final Lazy<Object> service = LazyKt.lazy(new TaskDispatcher(4, this));

    public AppOpsServiceDelegate(Context context) {
        this.binderProxy = new ServiceLauncher(context).connect();
    }

    public IAppOpsService getService() {
        return (IAppOpsService) service.getValue();
    }
}
