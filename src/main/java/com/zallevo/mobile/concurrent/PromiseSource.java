/*
 * Lets a producer complete a promise once, with a value or an exception, and delivers that outcome
 * to every callback registered on it. Callbacks registered before completion are stored, then
 * posted to the scheduler when the result is set. Callbacks registered afterwards are posted at
 * once. Each callback runs inside the task state captured when the source was created, and
 * getCallerStackTrace exposes that state's stack trace. The set methods throw
 * IllegalStateException on a second completion, while the try methods return false.
 */
package com.zallevo.mobile.concurrent;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.concurrent.AbstractPromise;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.AsyncStackTrace;

/**
 * Provides the source of a Promise object.
 * Use {@link #getPromise()} in order to obtain the Promise object.
 *
 */
public class PromiseSource<T> {

    /**
     * Holds all completion state; the source only forwards to it.
     */
    private final PromiseSourcePromise<T> promise;


    public PromiseSource() {

        // Uses the scheduler that is current on the constructing thread, so callbacks are later
        // posted there.
        this(AsyncSchedulers.current());
    }


    public PromiseSource(AsyncScheduler scheduler) {

        promise = new PromiseSourcePromise<T>(scheduler);
    }


    private boolean setAsyncResult(AsyncResult<? extends T> result, boolean checkState) {

        // Fails only when a result is already set. A null result throws IllegalArgumentException
        // instead of returning false.
        boolean success = promise.trySetAsyncResult(result);

        if(!success) {

            if(checkState) {
                throw new IllegalStateException();
            } else {

                return false;
            }
        }

        return true;
    }


    private boolean setException(Exception ex, boolean checkState) {

        // The exception is turned into a result while the creator's task state is entered. The
        // finally block restores the previous state even if the conversion throws.
        Async.AsyncTaskStateBackup stateBackup = Async.enterTaskState(promise.asyncTaskStateToContinue);

        AsyncResult<? extends T> result;

        try {
            result = Async.AsyncResultFromException(ex);
        } finally {
            Async.exitTaskState(stateBackup);
        }

        return setAsyncResult(result, checkState);
    }


    private boolean setResult(T result, boolean checkState) {

        AsyncResult<T> asyncResult = Async.AsyncResultFromResult(result);

        return setAsyncResult(asyncResult, checkState);
    }


    public AsyncStackTrace getCallerStackTrace() {
        return promise.asyncTaskStateToContinue.getAsyncStackTrace();
    }


    public Promise<T> getPromise() {
        return promise;
    }


    public AsyncResult<? extends T> getResult() {
        return promise.getResult();
    }


    public boolean isCompleted() {
        // The result field is only ever assigned non-null values, so a non-null read means
        // completion is final.
        return promise.getResult() != null;
    }


    public void setAsyncResult(AsyncResult<? extends T> result) {

        setAsyncResult(result, true);
    }


    public void setException(Exception ex) {

        setException(ex, true);
    }


    public void setResult(T result) {

        setResult(result, true);
    }


    public boolean trySetAsyncResult(AsyncResult<? extends T> result) {

        // Behaves like the private form with checkState false, including the
        // IllegalArgumentException on null.
        return promise.trySetAsyncResult(result);
    }


    public boolean trySetException(Exception ex) {

        return setException(ex, false);
    }


    public boolean trySetResult(T result) {

        return setResult(result, false);
    }


    private static class PromiseSourcePromise<T> extends AbstractPromise<T> {

        /**
         * Captured in the constructor, then re-entered around each callback and each exception
         * conversion.
         */
        final private Async.AsyncTaskState asyncTaskStateToContinue;
        final private AsyncScheduler scheduler;

        private final Object syncObj = new Object();

        /**
         * Holds the first callback without allocating a list. Later callbacks go to
         * moreContinuations, which is created on demand, so registration order is kept.
         */
        private AsyncCallback<? super T> firstContinuation = null;
        private List<AsyncCallback<? super T>> moreContinuations;

        /**
         * Volatile so that getResult and posted callbacks see the value written under the lock.
         */
        private volatile AsyncResult<? extends T> result = null;


        public PromiseSourcePromise(AsyncScheduler scheduler) {

            // Capture the task state of the creating caller, so that its
            // stack trace can be retrieved later.
            this.asyncTaskStateToContinue = Async.captureTaskState(1);

            if(scheduler == null) {
                throw new RuntimeException();
            }

            this.scheduler = scheduler;
        }


        private void registerContinuation(AsyncCallback<? super T> callback) {

            // Set to true if the result has already been assigned.
            boolean invokeContinuation = false;

            synchronized (syncObj) {

                // Checking and storing under the same lock as trySetAsyncResult means each
                // callback either is stored before the result is set and posted by the setter, or
                // sees the result and is posted here. No callback is lost or posted twice.
                if(this.result != null) {
                    // The result has already been set. Indicate that
                    // the calling thread needs to schedule the continuation.
                    invokeContinuation = true;
                } else {

                    // Save the callback.

                    if(this.firstContinuation == null) {

                        // Basic optimization. No list required yet.
                        this.firstContinuation = callback;

                    } else {

                        // Ok, we will need to keep track of an arbitrary
                        // number of listeners.

                        if(moreContinuations == null) {
                            moreContinuations = new ArrayList<>();
                        }

                        moreContinuations.add(callback);
                    }
                }
            }

            // Schedule continuation only if necessary.
            if(invokeContinuation) {
                // Posted after leaving the lock, so the scheduler call is not made while syncObj
                // is held.
                scheduleCallback(callback);
            }
        }


        private void scheduleCallback(AsyncCallback<? super T> continuation) {

            this.scheduler.post(() -> {

                Async.AsyncTaskStateBackup stateBackup = Async.enterTaskState(
                        asyncTaskStateToContinue);

                try {
                    // Reads the volatile result, which is always set before any callback is
                    // posted.
                    continuation.onResult(result);
                } finally {
                    Async.exitTaskState(stateBackup);
                }
            });
        }


        private boolean trySetAsyncResult(AsyncResult<? extends T> result) {

            if(result == null) {
                throw new IllegalArgumentException();
            }

            synchronized(this.syncObj) {
                if(this.result != null) {
                    // Don't complete a promise twice.
                    return false;
                }

                this.result = result;
            }

            // First, schedule the first continuation.
            if(this.firstContinuation != null) {
                // Once result is non-null, registerContinuation no longer touches these fields, so
                // reading and clearing them outside the lock sees no new additions. Clearing drops
                // references to callbacks that are already posted.
                scheduleCallback(this.firstContinuation);
                this.firstContinuation = null;
            }

            // Next, schedule the remaining continuations.
            if(this.moreContinuations != null) {
                // Posted in registration order, after the first callback.
                for(AsyncCallback<? super T> callback : moreContinuations) {
                    scheduleCallback(callback);
                }
                this.moreContinuations = null;
            }

            return true;
        }

        @Override
        public AsyncResult<? extends T> getResult() {
            return result;
        }


        @Override
        public void register(AsyncCallback<? super T> callback) {
            registerContinuation(callback);
        }
    }
}
