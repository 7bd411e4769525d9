/*
 * Builds an APK's ApkAssets lazily from either a descriptor that the caller keeps open or a
 * temporary file that this object owns. Callers use getApkAssets() while the source is open, then
 * call close().
 */
package dev.garsato.pi;

import android.content.res.ApkAssets;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * One APK's ApkAssets, loaded on first use from a descriptor (TaskDispatcher kind 2) or from a
 * temporary copy of a stream (kind 3), which close() deletes.
 */
public final class ApkSource implements Closeable {
    public final Object source;
    public final Lazy<Object> assets;

    public ApkSource(FileDescriptor fd) {
        this.source = fd;
        this.assets = LazyKt.lazy(new TaskDispatcher(2, this));
    }

    public ApkSource(InputStream input) throws IOException {
        File file = File.createTempFile("apk", ".apk");
        // The try-with-resources closes the caller's stream as well as the output, so the input is
        // fully consumed here. On a failed copy, the partial temp file is deleted before the
        // exception is rethrown.
        try (input; OutputStream output = new FileOutputStream(file)) {
            Streams.copyTo(input, output);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        this.source = file;
        this.assets = LazyKt.lazy(new TaskDispatcher(3, this));
    }

    public ApkAssets getApkAssets() {
        return (ApkAssets) assets.getValue();
    }

    @Override
    public void close() {
        // Checking isInitialized keeps close() from building assets only to close them.
        if (assets.isInitialized()) {
            getApkAssets().close();
        }
        if (source instanceof File) {
            ((File) source).delete();
        }
    }
}
