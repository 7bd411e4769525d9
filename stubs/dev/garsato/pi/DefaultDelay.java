// Stands in for kotlinx.coroutines' DefaultDelay, internal to Kotlin callers.
package dev.garsato.pi;

import kotlinx.coroutines.DefaultExecutorKt;
import kotlinx.coroutines.Delay;

public final class DefaultDelay {
    public static final Delay Instance = DefaultExecutorKt.getDefaultDelay();

    private DefaultDelay() {
    }
}
