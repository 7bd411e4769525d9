/*
 * Shadows PackageInstaller.Session so installs can run on the host. Each stream opened with
 * openWrite logs "name=bytesWritten/declaredLength" into the static written list when it is
 * closed. commit sends the receiver an Intent whose EXTRA_STATUS is the static status. Both fields
 * are shared by all sessions and tests, so callers clear written and restore status themselves.
 */
package dev.garsato.pi;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/** Host stand-in for the system's PackageInstaller session: keeps what is written, answers a commit with EXTRA_STATUS. */
@Implements(PackageInstaller.Session.class)
public class HostInstallerSession extends ShadowPackageInstaller.ShadowSession {
    public static final List<String> written = new ArrayList<>();
    public static int status = PackageInstaller.STATUS_SUCCESS;

    @Implementation
    protected OutputStream openWrite(String name, long offset, long length) {
        return new ByteArrayOutputStream() {
            @Override
            public void close() {
                // Logged at close, so size() counts every byte written; a complete 500-byte entry
                // declared as 500 logs "base.apk=500/500".
                written.add(name + "=" + size() + "/" + length);
            }
        };
    }

    @Implementation
    protected void commit(IntentSender statusReceiver) {
        try {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                    new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        } catch (IntentSender.SendIntentException e) {
            // sendIntent's checked exception is rethrown unchecked because commit declares none.
            throw new IllegalStateException(e);
        }
    }
}
