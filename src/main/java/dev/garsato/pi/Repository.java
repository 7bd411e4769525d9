/*
 * load() reads the archive's manifest through a descriptor it opens and closes itself, then looks
 * up the same package on the device. currentUser() asks UserManager about the calling user.
 */
package dev.garsato.pi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.UserManager;

/** Loads an archive with the installed package's row, and tells the current user. */
public final class Repository {
    public final Context context;
    public final ArchiveOpener opener;

    public Repository(Context context) {
        this.context = context;
        this.opener = new ArchiveOpener(context);
    }

    public InstallSnapshot load(Uri uri) throws Exception {
        ApkArchiveInfo data;
        // The descriptor is closed when this block ends, before the package lookup, so readApkInfo
        // must be done with it by then.
        try (ParcelFileDescriptor descriptor = opener.openDescriptor(uri)) {
            data = BaseUtilsKt.readApkInfo(descriptor.getFileDescriptor());
        }
        AppInfoItem installed = installed(data.target.packageName);
        return new InstallSnapshot(data, installed, installed);
    }

    private AppInfoItem installed(String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is not an error; null is returned as the installed row.
            return null;
        }
        ApplicationInfo app = info.applicationInfo;
        // The compile SDK is read only on API 31 and above and is 0 otherwise. The max SDK is
        // always 0 and the icon is null. Formatter shows 0 levels as "?".
        return new AppInfoItem(packageName, info.getLongVersionCode(),
                Build.VERSION.SDK_INT >= 31 ? app.compileSdkVersion : 0, info.versionName,
                app.minSdkVersion, "", app.targetSdkVersion, 0, app.loadLabel(pm), null);
    }

    public UserInfo currentUser() {
        return context.getSystemService(UserManager.class).getUserInfo(UserHandle.myUserId());
    }
}
