/*
 * Pairs a Bitmap with a metadata map and a sample size; all three fields are final and set once in
 * the constructor.
 */
package dev.garsato.pi;

import android.graphics.Bitmap;

import java.util.Map;

public final class DecodedImage {
    public final Bitmap bitmap;
    public final Map metadata;
    public final int sampleSize;

    public DecodedImage(Bitmap bitmap, Map metadata, int sampleSize) {
        this.bitmap = bitmap;
        this.metadata = metadata;
        this.sampleSize = sampleSize;
    }
}
