/*
 * Wraps a Throwable with a handled flag stored as a volatile int, 1 when handled and 0 otherwise,
 * so HANDLED can change the flag atomically.
 */
package dev.garsato.pi;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ExceptionResult {
    /**
     * The updater finds the field by this name string, so renaming the field without changing the
     * string makes newUpdater throw when the class initializes.
     */
    public static final AtomicIntegerFieldUpdater HANDLED = AtomicIntegerFieldUpdater.newUpdater(ExceptionResult.class,
            "_handled$volatile");
    public final Throwable cause;
    private volatile int _handled$volatile;

    public ExceptionResult(Throwable cause, boolean handled) {
        this.cause = cause;
        this._handled$volatile = handled ? 1 : 0;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "[" + cause + "]";
    }
}
