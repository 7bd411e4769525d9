// Stands in for the suspend frame kotlinc generates for awaitCancellation (DelayKt$awaitCancellation$1).
package dev.garsato.pi;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class AwaitCancellationFrame extends ContinuationImpl {
    public Object result;
    public int label;

    public AwaitCancellationFrame(Continuation<Object> completion) {
        super(completion);
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return BaseUtilsKt.awaitCancellation(this);
    }
}
