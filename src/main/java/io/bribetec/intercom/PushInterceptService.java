package io.bribetec.intercom;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Firebase messaging service that hands only Intercom pushes to the Intercom SDK. Any other
 * message gets no handling beyond the base class.
 */
public class PushInterceptService extends FirebaseMessagingService {

    private static final String TAG = "PushInterceptService";

    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    @Override
    public void onMessageReceived(@NotNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // We need to check that the Push has come from Intercom
        if (intercomPushClient.isIntercomPush(data)) {
            // Pass the Push data up to the SDK, so Intercom can display a notification
            intercomPushClient.handlePush(getApplication(), data);
        }
    }

    /**
     * Only calls the base class. The new token is not passed to Intercom here.
     */
    @Override
    public void onNewToken(@NonNull @NotNull String token) {
        super.onNewToken(token);
    }
}
