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

    private AsyncSchedulers() {
    }

    public static AsyncScheduler current() {
        return mainLooperScheduler;
    }

    /** Delays need a ScheduledExecutorService; other executors refuse them. */
    public static AsyncScheduler fromExecutor(final Executor executor) {
        return new AsyncScheduler() {
            @Override
            public boolean post(Runnable runnable) {
                try {
                    executor.execute(runnable);
                    return true;
                } catch (RejectedExecutionException e) {
                    return false;
                }
            }

            @Override
            public boolean postDelayed(Runnable runnable, long delayMillis) {
                if (!(executor instanceof ScheduledExecutorService))
                    return false;
                try {
                    ((ScheduledExecutorService) executor).schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
                    return true;
                } catch (RejectedExecutionException e) {
                    return false;
                }
            }
        };
    }
}
