/*
 * Runs a task on the calling thread and posts its result, together with the callback, to a handler
 * as a CallbackMessage.
 */
package dev.garsato.pi;

import android.os.Handler;

public final class CallbackRunner implements Runnable {
    public TaskCallable task;
    public ResultCallback callback;
    public Handler handler;

    @Override
    public final void run() {
        // Stays null when task.call throws, so the message is still posted and carries null.
        Object taskResult = null;
        try {
            taskResult = task.call();
        } catch (Exception e) {
            // ignored
        }
        ResultCallback resultCallback = callback;
        handler.post(new CallbackMessage(3, resultCallback, taskResult, false));
    }
}
