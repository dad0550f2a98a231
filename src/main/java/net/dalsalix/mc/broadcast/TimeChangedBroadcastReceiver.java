package net.dalsalix.mc.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.utils.Log;

/**
 * Hears the device's time being set. The server clock counts from the monotonic clock, so it keeps
 * its time; the receiver notes the change against it.
 */
public class TimeChangedBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = TimeChangedBroadcastReceiver.class.getSimpleName();

    private final ServerClock serverClock;

    private TimeChangedBroadcastReceiver(ServerClock serverClock) {
        this.serverClock = serverClock;
    }

    public static void register(Context context, ServerClock serverClock) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(new TimeChangedBroadcastReceiver(serverClock), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Device time changed (" + intent.getAction() + "); server time stays "
                + serverClock.getTime().getBestTime());
    }
}
