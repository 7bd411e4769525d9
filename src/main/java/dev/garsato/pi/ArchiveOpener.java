/*
 * Turns an archive Uri into a read-only ParcelFileDescriptor, which the caller must close.
 */
package dev.garsato.pi;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Opens an archive Uri read-only: a file: path directly, anything else through the content resolver. */
public final class ArchiveOpener {
    public final Context context;

    public ArchiveOpener(Context context) {
        this.context = context;
    }

    public ParcelFileDescriptor openDescriptor(Uri uri) throws FileNotFoundException {
        // A file: Uri is opened by its path without the content resolver, so it depends on the
        // app's own access to that path.
        if ("file".equals(uri.getScheme())) {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        // A null descriptor from the resolver becomes a FileNotFoundException, so callers handle a
        // single failure type.
        if (descriptor == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return descriptor;
    }
}
