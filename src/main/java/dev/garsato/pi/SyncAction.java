/*
 * A no-argument action bound to a SyncOwner, whose phase is set by constructor argument order.
 * (owner, callback, scope) gives phase 1, and (owner, scope, callback) gives phase 0. Phase 0 may
 * launch a sync job and run the callback when it completes. Phase 1 dispatches on the owner's
 * current mode.
 */
package dev.garsato.pi;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;

public final class SyncAction implements Producer {
    public final SyncOwner owner;
    public final int phase;
    public final Producer callback;
    public final CoroutineScope scope;

    public SyncAction(SyncOwner owner, Producer callback, CoroutineScope scope) {
        this.phase = 1;
        this.owner = owner;
        this.callback = callback;
        this.scope = scope;
    }

    @Override
    public final Object invoke() {
        switch (this.phase) {
            case 0:
                SyncOwner owner = this.owner;
                // Does nothing unless the Hidden preference is true. In that case the callback
                // goes to the completion handler instead of running now.
                if ((Boolean) owner.state.preferences.get(SyncMode.Hidden)) {
                    Coroutines.launch(this.scope, null, new SyncJob(owner, (Continuation) null, 3), 3).invokeOnCompletion(new SyncCompletion(owner, this.callback, 0));
                }
                return Unit.INSTANCE;
            default:
                SyncOwner owner2 = this.owner;
                int ordinal = ((SyncMode) owner2.state.mode.getValue()).ordinal();
                // Mode ordinal 1 runs the callback at once, ordinal 2 launches job variant 4, and
                // every other ordinal launches variant 5.
                if (ordinal == 1) {
                    this.callback.invoke();
                } else if (ordinal == 2) {
                    Coroutines.launch(this.scope, null, new SyncJob(owner2, (Continuation) null, 4), 3);
                } else {
                    Coroutines.launch(this.scope, null, new SyncJob(owner2, (Continuation) null, 5), 3);
                }
                return Unit.INSTANCE;
        }
    }

    public SyncAction(SyncOwner owner, CoroutineScope scope, Producer callback) {
        this.phase = 0;
        this.owner = owner;
        this.scope = scope;
        this.callback = callback;
    }
}
