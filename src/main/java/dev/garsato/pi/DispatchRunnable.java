/*
 * Packs one deferred callback into a Runnable. kind picks the action, and target and argument are
 * cast to whatever that action needs, so both must match the kind given to the constructor or run
 * throws ClassCastException. Kinds 0 to 5 each make one call, and any other kind is handled as a
 * service-connected notice.
 */
package dev.garsato.pi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.LongSparseArray;
import android.util.Pair;

import java.util.HashSet;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FontLoader.applyFonts((FontFamilyHolder) this.target, (LongSparseArray) this.argument);
                return;
            case 1:
                Dispatcher dispatcher = (Dispatcher) this.target;
                Request request = (Request) this.argument;
                // Hands the request to the dispatcher's executor instead of running it on the
                // thread that runs this runnable.
                dispatcher.executor.execute(new DispatchTask(request, dispatcher));
                return;
            case 2:
                ((ResultListener) this.target).onResult((Outcome) this.argument);
                return;
            case 3:
                ((TypefaceCallback) this.target).onFontLoaded((Typeface) this.argument);
                return;
            case 4:
                ((ServiceConnection) this.target).onNullBinding((ComponentName) ((BinderOwner) this.argument).first);
                return;
            case 5:
                // The roles swap here: target holds the binder pair and argument holds the
                // connection to notify.
                Pair pair = (BinderPair) this.target;
                ((ServiceConnection) this.argument).onServiceDisconnected((ComponentName) ((BinderHandle) pair.first).owner.first);
                return;
            default:
                // Every kind above 5 lands here and tells each connection in the record that its
                // component is bound to the given binder.
                ConnectionRecord connectionRecord = (ConnectionRecord) this.target;
                IBinder iBinder = (IBinder) this.argument;
                for (ServiceConnection connection : (HashSet<ServiceConnection>) connectionRecord.connections) {
                    connection.onServiceConnected(connectionRecord.component, iBinder);
                }
                return;
        }
    }
}
