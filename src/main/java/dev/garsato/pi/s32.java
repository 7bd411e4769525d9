package dev.garsato.pi;

import android.os.IBinder;

/** A privileged server as the app holds it: i(binder) gives a binder whose calls the server makes. */
public interface s32 {
    Object i(IBinder binder);
}
