package net.dalsalix.mc.concurrent;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func;

/**
 * Bundles overlapping calls: while a call runs, runAsync hands out its promise instead of
 * starting another. Used from one thread.
 */
public class AsyncCallBundler<T> {

    private Promise<T> pending;

    public Promise<T> runAsync(Func<? extends Promise<T>, ? extends RuntimeException> func) {
        if (pending == null) {
            final Promise<T> started = func.invoke().finallyOnUi(() -> pending = null);
            pending = started;
        }
        return pending;
    }
}
