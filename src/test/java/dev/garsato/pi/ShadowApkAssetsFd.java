/*
 * Robolectric shadow for ApkAssets that loads an archive given only a file descriptor. It reopens
 * the descriptor's path under /proc/self/fd and registers the result the way the ArscApkAssets9
 * shadow registers its own loads. StartApp installs it through @Config.
 */
package dev.garsato.pi;

import android.content.res.ApkAssets;
import android.content.res.loader.AssetsProvider;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.CppApkAssets;
import org.robolectric.res.android.Registries;
import org.robolectric.shadows.ShadowArscApkAssets9;
import org.robolectric.util.ReflectionHelpers;

/** Host stand-in: Robolectric's ApkAssets cannot load from a descriptor; this loads the whole file behind it. */
@Implements(value = ApkAssets.class, isInAndroidSdk = false)
public class ShadowApkAssetsFd extends ShadowArscApkAssets9 {
    @Implementation
    protected static long nativeLoadFdOffsets(int format, FileDescriptor fd, String name, long offset, long length,
                                              int flags, AssetsProvider assets) throws IOException {
        // The descriptor number comes from FileDescriptor's private int field, read by reflection.
        // Format, offset, length, flags and the assets provider are not used.
        CppApkAssets apk = CppApkAssets.Load("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"), false);
        if (apk == null) throw new IOException("Failed to load " + name);
        // The long returned is the registry handle that the ApkAssets object keeps in place of a
        // native pointer.
        return Registries.NATIVE_APK_ASSETS_REGISTRY.register(apk);
    }
}
