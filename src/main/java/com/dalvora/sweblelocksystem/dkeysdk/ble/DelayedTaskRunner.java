/*
 * Thin wrapper over an Android Handler for posting and cancelling delayed Runnables.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

import android.os.Handler;

public class DelayedTaskRunner {

    private Handler handler = new Handler();

    public void postDelayed(Runnable r, long delay) {
        handler.postDelayed( r, delay );
    }

    /**
     * The token must be a Runnable or null; null removes every pending callback and message.
     */
    public final void cancelAll(Object token) {
        handler.removeCallbacksAndMessages((Runnable) token);
    }

    public final void removeTask(Runnable runnableTask) {
        handler.removeCallbacks(runnableTask);
    }

}
