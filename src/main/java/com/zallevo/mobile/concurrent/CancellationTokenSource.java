/*
 * A source that hands out a single CancellationToken and can cancel it exactly once. Observers
 * register on the token, each paired with the scheduler that was current at registration or with
 * none, and are kept in registration order. The first requestCancellation call swaps the observer
 * map out under a lock and then invokes the observers outside the lock, either inline or by
 * posting to their schedulers. An observer that registers after cancellation is invoked
 * immediately instead of being stored.
 */
package com.zallevo.mobile.concurrent;

import com.zallevo.mobile.utils.Action;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;

public class CancellationTokenSource {

    private final CancellationTokenSourceToken cancellationToken;
    /**
     * A shared no-op registration, returned when an observer has already been run because
     * cancellation was requested before it registered.
     */
    private static final CancellationTokenRegistration DummyRegistration = () -> {};

    public CancellationTokenSource() {
        this(false /*cancellationRequested*/);
    }

    /**
     * Passing true creates a token that is already cancelled, so every registration on it runs its
     * observer right away.
     */
    public CancellationTokenSource(boolean cancellationRequested) {
        this.cancellationToken = new CancellationTokenSourceToken(cancellationRequested);
    }

    public CancellationToken getToken() {
        return this.cancellationToken;
    }

    public void requestCancellation() {
        cancellationToken.requestCancellation();
    }

    private static class CancellationTokenSourceToken implements CancellationToken {

        private final Object syncObject = new Object();
        /**
         * volatile so that isCancellationRequested can read it without taking the lock; writes
         * happen only under syncObject or in the constructor.
         */
        private volatile boolean cancellationRequested;
        /**
         * Maps each observer to the scheduler it should run on, with null meaning inline. It is
         * created lazily and set back to null once cancellation takes it over.
         */
        private Map<Action<? extends RuntimeException>, AsyncScheduler> observers = null;

        public CancellationTokenSourceToken(boolean cancellationRequested) {
            this.cancellationRequested = cancellationRequested;
        }

        /**
         * Later calls return early, so each observer is called at most once. Observers with a null
         * scheduler run synchronously on the cancelling thread; if one of them throws, the
         * remaining observers in this loop are not reached.
         */
        private void requestCancellation() {
            Map<Action<? extends RuntimeException>, AsyncScheduler> observersToCallback;

            synchronized (syncObject) {
                if (cancellationRequested)
                    return; // Already requested.
                cancellationRequested = true;
                observersToCallback = observers;
                observers = null;
            }

            if (observersToCallback != null) {
                for (Map.Entry<Action<? extends RuntimeException>, AsyncScheduler>
                      entry : observersToCallback.entrySet()) {

                    AsyncScheduler observerScheduler = entry.getValue();
                    final Action<? extends RuntimeException> observer = entry.getKey();

                    if (observerScheduler == null)
                        // Invoke synchronously.
                        observer.invoke();
                    else
                        // Invoke on the captured scheduler.
                        observerScheduler.post(new Runnable() {
                            @Override
                            public void run() {
                                observer.invoke();
                            }
                        });
                }
            }
        }

        @Override
        public boolean isCancellationRequested() {
            return cancellationRequested;
        }

        @Override
        public CancellationTokenRegistration register(Action<? extends RuntimeException> observer) {
            // The default captures the current scheduler, so the observer later runs on the
            // scheduler that registered it.
            return register(observer, true /*captureScheduler*/);
        }

        @Override
        public CancellationTokenRegistration register(
                final Action<? extends RuntimeException> observer,
                boolean captureScheduler) {

            // Null observers are rejected. Registering an observer already present (by equals)
            // throws IllegalStateException. After cancellation, the observer runs synchronously
            // here even when captureScheduler is true.
            if (observer == null)
                throw new IllegalArgumentException();

            AsyncScheduler asyncScheduler;
            if (captureScheduler) {
                asyncScheduler = AsyncSchedulers.current();
            } else {
                asyncScheduler = null;
            }

            boolean invokeImmediately;
            synchronized (syncObject) {
                invokeImmediately = cancellationRequested;
                if (!invokeImmediately) {
                    if (observers == null)
                        observers = new LinkedHashMap<>(2);
                    else if (observers.containsKey(observer))
                        throw new IllegalStateException();
                    observers.put(observer, asyncScheduler);
                }
            }

            if (invokeImmediately) {
                // Cancellation has already been requested.
                observer.invoke();

                // Return a dummy Registration which doesn't do anything.
                return CancellationTokenSource.DummyRegistration;
            }

            // Unregistering after cancellation does nothing, because by then the observer has been
            // handed off or already run.
            return () -> {
                  // Remove the observer from the list.
                  synchronized (syncObject) {
                      if (cancellationRequested)
                          return; // Already cancelled
                      if (observers != null)
                          observers.remove(observer);
                  }
              };
        }

        @Override
        public void throwIfCancellationRequested() {
            if (!isCancellationRequested())
                return;
            throw new CancellationException();
        }
    }
}
