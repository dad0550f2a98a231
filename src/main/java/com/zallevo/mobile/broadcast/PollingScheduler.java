/*
 * Schedules periodic notification polling. On Lollipop and later it delegates to
 * NotificationPollingJobService. On older releases it sets an inexact repeating AlarmManager alarm
 * that broadcasts to this receiver, which then starts PollingSchedulerService. Either way the
 * returned Closeable stops the schedule.
 */
package com.zallevo.mobile.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresPermission;

import java.io.Closeable;

import net.dalsalix.mc.service.NotificationPollingJobService;
import net.dalsalix.mc.service.PollingSchedulerService;

public class PollingScheduler extends BroadcastReceiver {

    /**
     * 8 h in milliseconds: 8 × 60 × 60 × 1000 = 28,800,000, which fits comfortably in an int.
     */
    public static final int DEFAULT_INTERVAL = 8 * 60 * 60 * 1000;


    @RequiresPermission(allOf = {android.Manifest.permission.RECEIVE_BOOT_COMPLETED})
    public static Closeable register(Context context, int jobId, int interval) {
        // The job-based path receives jobId; the alarm path below is driven by the interval alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return NotificationPollingJobService.scheduleNotificationPulling(
                    context, jobId, interval);
        } else {
            return scheduleRepeating(context, interval);
        }
    }

    private static Closeable scheduleRepeating(Context context, int interval) {
        // The fixed requestCode 0 and FLAG_UPDATE_CURRENT give every call an equal PendingIntent,
        // so the cancel in the returned Closeable matches whichever alarm was set with it.
        PendingIntent intent = PendingIntent.getBroadcast(context,
                0 /*requestCode*/,
                new Intent(context, PollingScheduler.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. A trigger time of 0 is already in the past on
        // the elapsed clock, so the first broadcast is due at once, and the system may batch later
        // ones around each interval.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                0 /*triggerAtMillis*/,
                interval /*intervalMillis*/,
                intent /*operation*/);

        return () -> {
            alarmManager.cancel(intent);
        };
    }

    /**
     * Runs for each alarm broadcast and hands the actual polling off to a service instead of doing
     * work inside the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent backgroundIntent = new Intent(context, PollingSchedulerService.class);
        context.startService(backgroundIntent);
    }
}
