package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/** Fetches and handles the server's notifications for the signed-in users. */
public interface NotificationManager {

    Promise<Void> pollForNotificationsAsync(CancellationToken cancellationToken);
}
