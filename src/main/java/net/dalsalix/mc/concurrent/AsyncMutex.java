package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.util.ArrayDeque;
import java.util.concurrent.CancellationException;

/**
 * A lock for asynchronous code: enterAsync completes with a Handle once no other Handle is held;
 * waiters get it in the order they asked. A waiter whose token is cancelled fails with
 * CancellationException and leaves the queue.
 */
public class AsyncMutex {

    private final Object syncObject = new Object();
    private final ArrayDeque<PromiseSource<Handle>> waiters = new ArrayDeque<>();
    private boolean held;

    public Promise<Handle> enterAsync(CancellationToken cancellationToken) {
        final PromiseSource<Handle> waiter;
        synchronized (syncObject) {
            if (!held) {
                held = true;
                return Async.PromiseFromResult(new Handle());
            }
            waiter = new PromiseSource<>();
            waiters.add(waiter);
        }
        if (cancellationToken != null) {
            cancellationToken.register(() -> {
                boolean removed;
                synchronized (syncObject) {
                    removed = waiters.remove(waiter);
                }
                if (removed)
                    waiter.trySetException(new CancellationException());
            }, true);
        }
        return waiter.getPromise();
    }

    public class Handle {

        private boolean released;

        /** Passes the mutex to the next waiter; a second release does nothing. */
        public void release() {
            PromiseSource<Handle> next;
            synchronized (syncObject) {
                if (released)
                    return;
                released = true;
                next = waiters.poll();
                if (next == null)
                    held = false;
            }
            if (next != null)
                next.setResult(new Handle());
        }
    }
}
