/*
 * Runs notification polling as a periodic JobScheduler job. scheduleNotificationPulling registers
 * this service under the caller's job ID and hands back a Closeable that cancels that job. When
 * the system runs the job, onStartJob gets the NotificationManager from the application's service
 * factory, starts an asynchronous poll and reports completion through jobFinished from the
 * continuation. onStopJob cancels a poll still in progress through the shared
 * cancellationTokenSource field.
 */
package net.dalsalix.mc.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.TapkeyAppContext;
import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.manager.NotificationManager;

import java.io.Closeable;

@TargetApi(21)
public class NotificationPollingJobService extends JobService {

    private static final String TAG = NotificationPollingJobService.class.getSimpleName();

    /**
     * Set when a poll starts and cleared in its continuation, so onStopJob only finds a source for
     * a poll that hasn't completed.
     */
    private CancellationTokenSource cancellationTokenSource;

    private TapkeyServiceFactory getServiceFactory(){

        // Requires the Application to implement TapkeyAppContext; any other Application type
        // throws ClassCastException, which onStartJob catches and treats as a retryable failure.
        TapkeyAppContext tapkeyAppContext = (TapkeyAppContext)getApplication();

        if(tapkeyAppContext != null)
            return tapkeyAppContext.getTapkeyServiceFactory();

        return null;
    }

    /**
     * setPersisted keeps the job across reboots, which JobScheduler allows only with
     * RECEIVE_BOOT_COMPLETED, hence the permission annotation. Scheduling again with the same ID
     * replaces the earlier job.
     */
    @RequiresPermission(allOf = android.Manifest.permission.RECEIVE_BOOT_COMPLETED)
    public static Closeable scheduleNotificationPulling(
            Context context,
            int pollingJobServiceId,
            int pollingIntervalMillis) {

        JobScheduler jobScheduler =
                (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Without a JobScheduler, a no-op Closeable is returned so callers can close it
        // unconditionally.
        if(jobScheduler == null) {
            Log.e(TAG, "System does not support JobScheduler");
            return () -> {
            };
        }

        JobInfo jobInfo = new JobInfo.Builder(
                pollingJobServiceId,
                new ComponentName(
                        context,
                        NotificationPollingJobService.class))
                .setPeriodic(pollingIntervalMillis)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();

        jobScheduler.schedule(jobInfo);

        // Closing cancels by job ID, so it removes whatever job is then scheduled under that ID.
        return () -> jobScheduler.cancel(pollingJobServiceId);
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        try {

            TapkeyServiceFactory tapkeyServiceFactory = getServiceFactory();
            if(tapkeyServiceFactory == null){

                Log.w(TAG, "Couldn't get Tapkey service factory.");

                // Let the system retry this job.
                jobFinished(params, true);
                return false;
            }

            NotificationManager notificationManager = tapkeyServiceFactory.getNotificationManager();
            if(notificationManager == null){

                Log.w(TAG, "Couldn't get NotificationManager ");

                // Let the system retry this job.
                jobFinished(params, true);
                return false;
            }

            // A fresh source for each run, so a cancellation requested for an earlier run can't
            // affect this poll.
            cancellationTokenSource = new CancellationTokenSource();
            Promise<Void> pollingResult =
                    notificationManager.pollForNotificationsAsync(cancellationTokenSource.getToken());

            // Success ends the job without retry; any exception rethrown by ar.get() asks the
            // system for a retry.
            pollingResult.continueOnUiWithAsyncResult(ar -> {

                cancellationTokenSource = null;

                try {
                    ar.get();
                    // Don't let the system retry this job.
                    jobFinished(params, false);

                } catch (Exception e) {
                    Log.e(TAG, "Couldn't poll for notifications.", e);
                    // Let the system retry this job.
                    jobFinished(params, true);
                }
                return null;
            }).conclude();

            // Returning true tells the system the work continues asynchronously until jobFinished
            // is called in the continuation.
            return true;

        } catch (Exception ex) {
            Log.e(TAG, "Error while polling for notifications.", ex);

            // Let the system retry this job.
            jobFinished(params, true);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Copied to a local so the null check and the cancellation use the same reference even if
        // the continuation clears the field in between.
        CancellationTokenSource cancellationTokenSource = this.cancellationTokenSource;
        if(cancellationTokenSource != null){
            cancellationTokenSource.requestCancellation();
        }

        // Don't reschedule this job.
        return false;
    }
}
