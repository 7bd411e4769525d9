/*
 * Runs each install request as its own coroutine on one shared scope, and routes PackageInstaller
 * status broadcasts back to the matching session object. onCreate registers the status receiver
 * before any command is handled. onStartCommand launches an InstallTaskCoroutine holding the
 * intent and this service. onDestroy unregisters the receiver and cancels the scope. The static
 * pendingTasks list and sessions map are shared across the process: the receiver looks sessions up
 * by id, and each finished coroutine checks pendingTasks to decide whether the service stops.
 */
package dev.garsato.pi.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.IBinder;

import dev.garsato.pi.ArchiveOpener;
import dev.garsato.pi.Coroutines;
import dev.garsato.pi.InstallSession;
import dev.garsato.pi.InstallTaskCoroutine;
import dev.garsato.pi.LazyHolder;
import dev.garsato.pi.LazyValue;
import dev.garsato.pi.Logger;
import dev.garsato.pi.PackageManagerDelegate;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/** Installs the requests it is started with, one coroutine each; stops when none is pending. */
public class InstallService extends Service {
    /**
     * statusReceiver's filter matches only this action, and the receiver is registered as not
     * exported.
     */
    public static final String ACTION_STATUS = "dev.garsato.pi.action.SESSION_STATUS";
    /**
     * This list is read each time a launched coroutine completes; an empty list is what lets the
     * service stop itself.
     */
    public static final ArrayList<Uri> pendingTasks = new ArrayList<>();
    /**
     * Keyed by PackageInstaller session id. The map is concurrent because the receiver reads it on
     * the main thread while install coroutines run on Default dispatcher threads.
     */
    public static final ConcurrentHashMap<Integer, InstallSession> sessions = new ConcurrentHashMap<>();

    public final Logger logger = new Logger(1, "InstallService");
    /**
     * The lambda defers building the delegate, so this is captured now but used as a Context only
     * when the value is first taken.
     */
    public final LazyValue packageManager = new LazyHolder(() -> new PackageManagerDelegate(this));
    public final LazyValue archiveOpener = new LazyHolder(() -> new ArchiveOpener(this));
    /**
     * With a SupervisorJob, one install coroutine that fails does not cancel the others or the
     * scope. The Default dispatcher keeps the work off the main thread.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

    /** Hands PackageInstaller's status intents to the session they name. */
    public final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra yields -1, which matches no session, so that broadcast
            // is dropped.
            InstallSession session = sessions.get(intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
            if (session != null) {
                session.deliver(intent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered here, in onCreate, so it is already listening when the first
        // start command launches a session.
        registerReceiver(statusReceiver, new IntentFilter(ACTION_STATUS), RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command gets its own coroutine. The completion handler runs whether the
        // coroutine ends normally, by failure or by cancellation, and stops the service only if
        // nothing is pending at that moment.
        Coroutines.launch(scope, null, new InstallTaskCoroutine(intent, this, null), 3).invokeOnCompletion(cause -> {
            if (pendingTasks.isEmpty()) {
                stopSelf();
            }
            return Unit.INSTANCE;
        });
        // If the process is killed, the system does not recreate the service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(statusReceiver);
        // Cancelling the scope cancels every install coroutine still running.
        CoroutineScopeKt.cancel(scope, null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started; binding is not supported.
        return null;
    }

    /** Posts a failed install's notification. */
    public static void notifyFailure(InstallService service, int id, String title, String summary) {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Creating the channel on every failure is harmless, because re-creating an existing
        // channel keeps its importance.
        manager.createNotificationChannel(new NotificationChannel("install", "Install", NotificationManager.IMPORTANCE_DEFAULT));
        // Reusing an id replaces the earlier notification posted under that id.
        manager.notify(id, new Notification.Builder(service, "install")
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(summary)
                .build());
    }
}
