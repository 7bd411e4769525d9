/*
 * connect() tries the root server first and turns to Shizuku only when the root bind yields a null
 * binding. The first binder to arrive completes a single future, and connect() blocks on that
 * future.
 */
package dev.garsato.pi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import kotlin.Lazy;
import kotlin.LazyKt;

/** Starts the privileged server: through root (libsu), or through Shizuku when root gives no binder. */
public final class ServiceLauncher {
    public final Context context;
    public final Lazy<Object> rootIntent = LazyKt.lazy(new TaskDispatcher(0, this));
    public final Lazy<Object> shizukuArgs = LazyKt.lazy(new TaskDispatcher(27, this));

    public ServiceLauncher(Context context) {
        this.context = context;
    }

    public void bindRoot(Executor executor, ServiceConnection connection) {
        RootServices.bind((Intent) rootIntent.getValue(), executor, connection);
    }

    public void bindShizuku(ServiceConnection connection) {
        ShizukuServices.bindUserService((UserServiceArgs) shizukuArgs.getValue(), connection);
    }

    /** Binds a server and waits for its binder. */
    public BinderWrapper connect() {
        CompletableFuture<IBinder> server = new CompletableFuture<>();
        // Runnable::run runs each callback directly on the thread that delivers it, with no
        // separate executor.
        bindRoot(Runnable::run, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                server.complete(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                server.completeExceptionally(new IllegalStateException(name + " disconnected"));
            }

            @Override
            public void onNullBinding(ComponentName name) {
                // The same connection object is handed to Shizuku, so its binder or disconnect
                // completes the same future.
                bindShizuku(this);
            }
        });
        // join() blocks the calling thread until a binder or a disconnect arrives; a disconnect
        // makes it throw a CompletionException. Callbacks after the first one leave the future
        // unchanged.
        return PrivilegedServer.client(server.join());
    }
}
