// Stand-in for the Intercom SDK's push client (Intercom's SDK is served by no registry), written
// from PushInterceptService's calls only. A push is Intercom's when its data names "intercom" as
// its "sender"; handlePush shows such a push as a notification with its "title" and "body".
package io.intercom.android.sdk.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Map;

public class IntercomPushClient {
    private static final String CHANNEL_ID = "intercom";
    private static int nextId = 1;

    public boolean isIntercomPush(Map<String, String> data) {
        return data != null && "intercom".equals(data.get("sender"));
    }

    public void handlePush(Application application, Map<String, String> data) {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Intercom", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(application, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(data.get("title"))
            .setContentText(data.get("body"))
            .setAutoCancel(true)
            .build();
        manager.notify(nextId++, notification);
    }
}
