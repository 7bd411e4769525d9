/*
 * Immutable elapsed duration in milliseconds, set once by the constructor.
 */
package dev.garsato.pi;

public final class ElapsedTime extends ElapsedBase {
    public final long millis;

    public ElapsedTime(long elapsedMs) {
        this.millis = elapsedMs;
    }
}
