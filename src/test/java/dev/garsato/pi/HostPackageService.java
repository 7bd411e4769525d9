/*
 * Binder that decodes two IPackageManager calls from their raw parcels, records each one as a
 * string in calls, and writes the reply the proxy expects; any other code returns false. The
 * dexopt reply comes from answer, which a test can swap between calls.
 */
package dev.garsato.pi;

import android.content.pm.IPackageManager;
import android.os.Binder;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.List;

/** Host stand-in for the system's "package" service: answers clearApplicationProfileData and performDexOptMode. */
public class HostPackageService extends Binder {
    public final List<String> calls = new ArrayList<>();
    public Object answer = true; // performDexOptMode's: a Boolean, or a RuntimeException to throw

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // IPackageManager's transaction codes in android-all 15
        if (code != FIRST_CALL_TRANSACTION + 98 && code != FIRST_CALL_TRANSACTION + 111) return false;
        // Checks the interface token the proxy writes before the arguments, and moves past it.
        data.enforceInterface(IPackageManager.Stub.DESCRIPTOR);
        String packageName = data.readString();
        if (code == FIRST_CALL_TRANSACTION + 98) {
            calls.add("clear " + packageName);
            reply.writeNoException();
            return true;
        }
        // Skips the boolean that comes before the filter string, so the string is read from the
        // right offset.
        data.readBoolean();
        calls.add("dexopt " + packageName + " " + data.readString());
        if (answer instanceof RuntimeException e) {
            // The exception travels in the reply, so the calling proxy raises it from
            // readException instead of reading a result.
            reply.writeException(e);
        } else {
            reply.writeNoException();
            reply.writeBoolean((Boolean) answer);
        }
        return true;
    }
}
