package dev.garsato.pi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The privileged server that Shizuku starts as its user service (TaskDispatcher kind 27 names it). */
public final class ShizukuServerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new PrivilegedServer();
    }
}
