package net.dalsalix.mc.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.zallevo.mobile.concurrent.AsyncScheduler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AsyncSchedulers {

    /** Posts to the main looper, the UI thread on which the continuations ("...OnUi") run. */
    private static final AsyncScheduler mainLooperScheduler = new AsyncScheduler() {
        @Override
        public boolean post(Runnable runnable) {
            return new Handler(Looper.getMainLooper()).post(runnable);
        }

        @Override
        public boolean postDelayed(Runnable runnable, long delayMillis) {
            return new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
        }
    };

    /** The scheduler whose task runs on this thread, if it is one of fromExecutor's. */
    private static final ThreadLocal<AsyncScheduler> current = new ThreadLocal<>();

    private AsyncSchedulers() {
    }

    /** The scheduler running the current task: an executor's, or else the main looper. */
    public static AsyncScheduler current() {
        AsyncScheduler scheduler = current.get();
        return scheduler != null ? scheduler : mainLooperScheduler;
    }

    /**
     * Runs posted work on the executor, where this scheduler is then current. A delay is kept by a
     * ScheduledExecutorService itself, for other executors by the main looper before posting.
     */
    public static AsyncScheduler fromExecutor(final Executor executor) {
        return new AsyncScheduler() {
            @Override
            public boolean post(Runnable runnable) {
                try {
                    executor.execute(() -> {
                        AsyncScheduler previous = current.get();
                        current.set(this);
                        try {
                            runnable.run();
                        } finally {
                            current.set(previous);
                        }
                    });
                    return true;
                } catch (RejectedExecutionException e) {
                    return false;
                }
            }

            @Override
            public boolean postDelayed(Runnable runnable, long delayMillis) {
                if (!(executor instanceof ScheduledExecutorService))
                    return mainLooperScheduler.postDelayed(() -> post(runnable), delayMillis);
                try {
                    ((ScheduledExecutorService) executor).schedule(() -> post(runnable), delayMillis, TimeUnit.MILLISECONDS);
                    return true;
                } catch (RejectedExecutionException e) {
                    return false;
                }
            }
        };
    }
}
