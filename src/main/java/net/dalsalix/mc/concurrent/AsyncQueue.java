package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.util.ArrayDeque;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.utils.Holder;

/**
 * A queue whose items are taken asynchronously, first in, first out. dequeueAsync completes with
 * a Holder of the next item, or with null when timeoutMs (null: none; 0: only what is queued
 * now) passes first; cancellation fails it with CancellationException.
 */
public class AsyncQueue<T> {

    private final ArrayDeque<T> items = new ArrayDeque<>();
    private final ArrayDeque<PromiseSource<Holder<T>>> waiters = new ArrayDeque<>();

    public void enqueue(T item) {
        while (true) {
            PromiseSource<Holder<T>> waiter;
            synchronized (this) {
                waiter = waiters.poll();
                if (waiter == null) {
                    items.add(item);
                    return;
                }
            }
            // A waiter that timed out or was cancelled meanwhile leaves the item to the next one.
            if (waiter.trySetResult(new Holder<>(item)))
                return;
        }
    }

    public Promise<Holder<T>> dequeueAsync(Long timeoutMs, CancellationToken cancellationToken) {
        final PromiseSource<Holder<T>> waiter;
        synchronized (this) {
            if (!items.isEmpty())
                return Async.PromiseFromResult(new Holder<>(items.poll()));
            if (timeoutMs != null && timeoutMs <= 0)
                return Async.PromiseFromResult(null);
            waiter = new PromiseSource<>();
            waiters.add(waiter);
        }
        if (timeoutMs != null) {
            AsyncSchedulers.current().postDelayed(() -> {
                if (removeWaiter(waiter))
                    waiter.trySetResult(null);
            }, timeoutMs);
        }
        if (cancellationToken != null) {
            cancellationToken.register(() -> {
                if (removeWaiter(waiter))
                    waiter.trySetException(new CancellationException());
            }, true);
        }
        return waiter.getPromise();
    }

    /** Drops the queued items and fails every pending dequeue with CancellationException. */
    public void clearAndCancelPending() {
        ArrayDeque<PromiseSource<Holder<T>>> pending;
        synchronized (this) {
            items.clear();
            pending = new ArrayDeque<>(waiters);
            waiters.clear();
        }
        for (PromiseSource<Holder<T>> waiter : pending)
            waiter.trySetException(new CancellationException());
    }

    private synchronized boolean removeWaiter(PromiseSource<Holder<T>> waiter) {
        return waiters.remove(waiter);
    }
}
