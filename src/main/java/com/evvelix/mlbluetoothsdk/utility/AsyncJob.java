package com.evvelix.mlbluetoothsdk.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs work on a background thread and hands its result to the main looper. */
public class AsyncJob<JobResult> {
    private static final ExecutorService executor = Executors.newCachedThreadPool(job -> {
        Thread thread = new Thread(job, "AsyncJob");
        thread.setDaemon(true);
        return thread;
    });

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface AsyncAction<ActionResult> {
        ActionResult doAsync();
    }

    public interface AsyncResultAction<ActionResult> {
        void onResult(ActionResult result);
    }

    private AsyncAction<JobResult> action;
    private AsyncResultAction resultAction;

    public static void doInBackground(OnBackgroundJob job) {
        executor.execute(job::doOnBackground);
    }

    @SuppressWarnings("unchecked")
    public void start() {
        executor.execute(() -> {
            JobResult result = action.doAsync();
            if (resultAction != null) {
                new Handler(Looper.getMainLooper()).post(() -> resultAction.onResult(result));
            }
        });
    }

    public static class AsyncJobBuilder<JobResult> {
        private AsyncAction<JobResult> action;
        private AsyncResultAction<? extends JobResult> resultAction;

        public AsyncJobBuilder<JobResult> doInBackground(AsyncAction<JobResult> action) {
            this.action = action;
            return this;
        }

        public AsyncJobBuilder<JobResult> doWhenFinished(AsyncResultAction<? extends JobResult> action) {
            this.resultAction = action;
            return this;
        }

        public AsyncJob<JobResult> create() {
            AsyncJob<JobResult> job = new AsyncJob<>();
            job.action = action;
            job.resultAction = resultAction;
            return job;
        }
    }
}
