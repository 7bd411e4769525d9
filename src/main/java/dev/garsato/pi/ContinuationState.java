/*
 * Keeps a continuation's state between suspensions: a flow, the latest resumed result and a label.
 */
package dev.garsato.pi;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.Flow;

public final class ContinuationState extends ContinuationImpl {
    public Flow flow;
    public Object result;
    public int label;

    public ContinuationState(Continuation collector) {
        super(collector);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit of label and keeps its lower bits, then re-enters invokeOwner with a
        // null first argument and this frame.
        this.label = label | Integer.MIN_VALUE;
        return SuspendIntrinsics.invokeOwner(null, this);
    }
}
