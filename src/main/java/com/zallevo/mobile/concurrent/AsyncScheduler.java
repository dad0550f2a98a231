package com.zallevo.mobile.concurrent;

/**
 * Runs posted work later, on its own thread or threads. Both methods return false when the work
 * could not be scheduled.
 */
public interface AsyncScheduler {

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);
}
