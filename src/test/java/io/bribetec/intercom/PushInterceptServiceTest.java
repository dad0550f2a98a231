package io.bribetec.intercom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushInterceptServiceTest {
    private PushInterceptService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.buildService(PushInterceptService.class).create().get();
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static RemoteMessage push(Map<String, String> data) {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    @Test
    public void intercomPushPostsANotification() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.getPackageName());
        assertEquals(PushInterceptService.class.getName(), service.getPackageManager().resolveService(event, 0).serviceInfo.name);
        service.onMessageReceived(push(Map.of("sender", "intercom", "title", "Support", "body", "We replied")));
        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("We replied", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void otherPushPostsNone() {
        service.onMessageReceived(push(Map.of("title", "Key shared")));
        assertEquals(0, shadowOf(notifications).size());
    }
}
