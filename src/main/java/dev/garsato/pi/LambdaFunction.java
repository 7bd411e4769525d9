/*
 * Adapts three kinds of one-argument callback to Function1 and picks the behaviour by kind. Kind 0
 * forwards an Intent to an IntentHandler, kind 1 converts a number before calling a wrapped
 * function, and any other kind completes a Completion.
 */
package dev.garsato.pi;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import android.content.Intent;

public final class LambdaFunction implements Function1 {
    public final int kind; // 0: intent handler, 1: nanos-to-millis wrapper, otherwise: completion
    public final Object receiver;

    public LambdaFunction(int kind, Object receiver) {
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public final Object invoke(Object p) {
        return switch (kind) {
            case 0 -> { ((IntentHandler) receiver).handle((Intent) p); yield Unit.INSTANCE; }
            // Integer division truncates, so 2,999,999 becomes 2. The wrapped function's own
            // result is returned, while the other kinds return Unit.
            case 1 -> ((Function1) receiver).invoke(((Number) p).longValue() / 1_000_000L);
            default -> {
                Throwable cause = (Throwable) p;
                Completions.complete((Completion) receiver);
                yield Unit.INSTANCE;
            }
        };
    }

    /**
     * Fixes kind at 1. The cast throws ClassCastException for a Function1 that is not a Kotlin
     * Lambda.
     */
    public LambdaFunction(Function1 function) {
        this.kind = 1;
        this.receiver = (Lambda) function;
    }
}
