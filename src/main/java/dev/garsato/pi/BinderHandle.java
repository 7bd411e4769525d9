/*
 * Groups an owner, an IBinder and a connection, together with a mutable state field that starts at
 * 1.
 */
package dev.garsato.pi;

import android.os.IBinder;

public final class BinderHandle {
    public int state = 1;
    public final BinderOwner owner;
    public final IBinder binder;
    public final BinderConnection connection;

    public BinderHandle(BinderOwner owner, IBinder binder, BinderConnection connection) {
        this.owner = owner;
        this.binder = binder;
        this.connection = connection;
    }
}
