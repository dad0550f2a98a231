package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

/**
 * Tells whether cancellation was requested and calls registered observers when it is. With
 * useSynchronizationContext the observer runs on the scheduler current at registration.
 */
public interface CancellationToken {

    boolean isCancellationRequested();

    CancellationTokenRegistration register(Action<? extends RuntimeException> action);

    CancellationTokenRegistration register(Action<? extends RuntimeException> action, boolean useSynchronizationContext);

    /** Throws java.util.concurrent.CancellationException once cancellation was requested. */
    void throwIfCancellationRequested();
}
