/*
 * Carries an install request from the screen to the install service as a Parcelable. writeToParcel
 * and createFromParcel must keep the same field order.
 */
package dev.garsato.pi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * What to install: the archive, its package, the notification texts, and the entries to write
 * (empty for a plain APK, which is written whole).
 */
public final class InstallRequest implements Parcelable {
    public final Uri archive;
    public final String packageName;
    public final Info info;
    public final List<String> names;

    public record Info(String title, String summary) {
    }

    public InstallRequest(Uri archive, String packageName, Info info, List<String> names) {
        this.archive = archive;
        this.packageName = packageName;
        this.info = info;
        this.names = names;
    }

    /**
     * Zero means the parcel carries no file descriptors; the archive travels only as a Uri.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is archive, package, title, summary, names. Changing it on one side alone
        // would shift every later field the reader takes.
        dest.writeParcelable(archive, flags);
        dest.writeString(packageName);
        dest.writeString(info.title());
        dest.writeString(info.summary());
        dest.writeStringList(names);
    }

    public static final Creator<InstallRequest> CREATOR = new Creator<>() {
        @Override
        public InstallRequest createFromParcel(Parcel in) {
            // The nested Info is rebuilt from its two strings, and names comes back as a new
            // ArrayList.
            return new InstallRequest(in.readParcelable(Uri.class.getClassLoader()), in.readString(),
                    new Info(in.readString(), in.readString()), in.createStringArrayList());
        }

        @Override
        public InstallRequest[] newArray(int size) {
            return new InstallRequest[size];
        }
    };
}
