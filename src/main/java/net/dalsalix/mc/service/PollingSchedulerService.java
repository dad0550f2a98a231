/*
 * Runs one notification poll each time the service is started, using the NotificationManager from
 * the application's TapkeyServiceFactory. The poll can't be cancelled, and its outcome is only
 * logged from a UI continuation; binding is not supported.
 */
package net.dalsalix.mc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zallevo.mobile.TapkeyAppContext;
import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.manager.NotificationManager;

import net.dalsalix.mc.utils.Log;

public class PollingSchedulerService extends Service {

    private final static String TAG = PollingSchedulerService.class.getSimpleName();

    private TapkeyServiceFactory getServiceFactory(){

        // Requires the Application to implement TapkeyAppContext; otherwise the cast throws
        // ClassCastException, which onStartCommand catches and logs.
        TapkeyAppContext tapkeyAppContext = (TapkeyAppContext)getApplication();

        if(tapkeyAppContext != null)
            return tapkeyAppContext.getTapkeyServiceFactory();

        return null;
    }

    public PollingSchedulerService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The base class's start mode is returned on every path, including failures, so the
        // outcome of polling never changes how the system restarts the service.
        int ret = super.onStartCommand(intent, flags, startId);

        try {

            TapkeyServiceFactory tapkeyServiceFactory = getServiceFactory();
            if(tapkeyServiceFactory == null){
                Log.w(TAG, "Couldn't get Tapkey service factory.");
                return ret;
            }

            NotificationManager notificationManager = tapkeyServiceFactory.getNotificationManager();
            // A missing NotificationManager ends the start without a log entry, unlike a missing
            // factory.
            if(notificationManager == null){
                return ret;
            }

            Log.i(TAG, "Polling for notifications");
            Promise<Void> pollingResult =
                    notificationManager.pollForNotificationsAsync(CancellationTokens.None);

            // ar.get() rethrows a failed poll's exception so it can be logged; the null return
            // only satisfies the callback's required result.
            pollingResult.continueOnUiWithAsyncResult(ar -> {
                try {
                    // Retrieve the result.
                    ar.get();
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't poll for notifications.", e);
                }
                return null;
            });

        } catch (Exception ex) {
            Log.e(TAG, "Error while polling for notifications.", ex);
        }

        return ret;
    }
}
