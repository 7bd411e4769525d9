/*
 * Returns constant timing values: fade-in 300, fade-out 400, damping 16 and a delay of zero.
 */
package dev.garsato.pi;

public final class FixedTiming implements TimingSpec {
    @Override
    public final long getFadeInDuration() {
        return 300L;
    }

    @Override
    public final long getFadeOutDuration() {
        return 400L;
    }

    @Override
    public final float getDamping() {
        return 16f;
    }

    @Override
    public final long getDelay() {
        return 0L;
    }
}
