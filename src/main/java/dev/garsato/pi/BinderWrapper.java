package dev.garsato.pi;

import android.os.IBinder;

/** A privileged server as the app holds it: wrap(binder) gives a binder whose calls the server makes. */
public interface BinderWrapper {
    Object wrap(IBinder binder);
}
