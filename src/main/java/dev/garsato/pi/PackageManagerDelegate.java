/*
 * Binding the privileged server happens in the constructor, which blocks until a binder arrives.
 * getService() builds the package-manager interface on its first call and returns that same object
 * afterwards.
 */
package dev.garsato.pi;

import android.content.Context;
import android.content.pm.IPackageManager;

import kotlin.Lazy;
import kotlin.LazyKt;

/** The system package manager, called through the privileged server (TaskDispatcher kind 17). */
public final class PackageManagerDelegate {
    public final BinderWrapper binderProxy;
    public final Lazy<Object> service = LazyKt.lazy(new TaskDispatcher(17, this));

    public PackageManagerDelegate(Context context) {
        this.binderProxy = new ServiceLauncher(context).connect();
    }

    public IPackageManager getService() {
        return (IPackageManager) service.getValue();
    }
}
