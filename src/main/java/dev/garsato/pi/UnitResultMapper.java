/*
 * Suspend lambda of arity 2 that rethrows a failed Result and otherwise returns the value it was
 * resumed with, unchanged.
 */
package dev.garsato.pi;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class UnitResultMapper extends SuspendLambda {
    public UnitResultMapper(Continuation collector) {
        super(2, collector);
    }

    @Override
    public final Object invokeSuspend(Object o) {
        ResultKt.throwOnFailure(o);
        return o;
    }
}
