// Stands in for kotlinx's CancellableContinuationImpl, which Kotlin code outside kotlinx cannot name.
package dev.garsato.pi;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CancellableContinuationImpl;

public class CancellableTask extends CancellableContinuationImpl<Object> {
    public CancellableTask(int resumeMode, Continuation<Object> delegate) {
        super(delegate, resumeMode);
    }

    public static Object resultOf(CancellableTask task) {
        return task.getResult();
    }
}
