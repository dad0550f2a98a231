package net.dalsalix.mc.concurrent;

import android.os.SystemClock;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func;

import net.dalsalix.mc.utils.Holder;

/**
 * Runs asynchronous calls one at a time. A call starts at least minSeparationMs after the
 * previous one ended and at least minDelayMs after it was asked for.
 */
public class AsyncDeStresser {

    private final AsyncMutex mutex = new AsyncMutex();
    private final long minSeparationMs;
    private final long minDelayMs;
    private Long lastEndMs;

    public AsyncDeStresser(long minSeparationMs, long minDelayMs) {
        this.minSeparationMs = minSeparationMs;
        this.minDelayMs = minDelayMs;
    }

    public <T> Promise<T> runAsync(Func<? extends Promise<T>, ? extends RuntimeException> func,
                                   CancellationToken cancellationToken) {
        final long requestedMs = SystemClock.uptimeMillis();
        final Holder<AsyncMutex.Handle> handle = new Holder<>();
        return mutex.enterAsync(cancellationToken)
                .continueAsyncOnUi(h -> {
                    handle.value = h;
                    long now = SystemClock.uptimeMillis();
                    long wait = requestedMs + minDelayMs - now;
                    if (lastEndMs != null)
                        wait = Math.max(wait, lastEndMs + minSeparationMs - now);
                    return wait > 0 ? Async.delayAsync(wait, cancellationToken) : Async.first();
                })
                .continueAsyncOnUi(ignored -> func.invoke())
                .finallyOnUi(() -> {
                    if (handle.value != null) {
                        lastEndMs = SystemClock.uptimeMillis();
                        handle.value.release();
                    }
                });
    }
}
