package dev.garsato.pi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The privileged server that libsu starts as root (TaskDispatcher kind 0 names it). */
public final class RootServerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new PrivilegedServer();
    }
}
