/*
 * Fetches pending server notifications for each known user's mobile and acts on each one by
 * refreshing lock data or by deleting or renewing a key. It then deletes the notification on the
 * server, with a flag saying whether anything was updated. A poll starts either through the public
 * pollForNotificationsAsync or when a NotificationAvailable cloud message arrives; the latter goes
 * through poll, which also refreshes the config and merges overlapping triggers using
 * requestActive and requestWaiting. Requests for one mobile run through that mobile's
 * AsyncCallBundler. A notification whose handling or deletion fails is retried once after a delay,
 * and one failing notification or user does not stop the others.
 */
package net.dalsalix.mc.manager;

import android.util.Log;

import com.google.gson.reflect.TypeToken;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.NotificationManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.concurrent.AsyncCallBundler;
import net.dalsalix.mc.model.CloudMessage;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.Notification;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Holder;

public class NotificationManagerImpl implements NotificationManager {

    private static final String TAG = net.dalsalix.mc.manager.NotificationManagerImpl.class.getSimpleName();

    /**
     * One bundler per mobile ID, created on first use and kept for the manager's lifetime, so all
     * notification fetches for the same mobile share it.
     */
    private final Map<String, AsyncCallBundler<Void>> operationBundlersByMobileId = new HashMap<>();
    /**
     * True while a poll started by poll() is running; together with requestWaiting it ensures that
     * triggers arriving mid-poll cause exactly one follow-up poll.
     */
    private boolean requestActive = false;
    private boolean requestWaiting = false;
    private final UserRestHandler restHandler;
    private final InternalKeyManager keyManager;
    private final InternalUserManager userManager;
    private final ConfigManager configManager;
    private final UriFactory uriFactory;

    public NotificationManagerImpl(
            UserRestHandler restHandler,
            UriFactory uriFactory,
            final InternalUserManager userManager,
            InternalKeyManager keyManager,
            CloudMessagingManager cloudMessagingManager,
            ConfigManager configManager) {
        this.restHandler = restHandler;
        this.uriFactory = uriFactory;
        this.userManager = userManager;
        this.keyManager = keyManager;
        this.configManager = configManager;

        // Without a cloud messaging manager, polling happens only when pollForNotificationsAsync
        // is called from outside.
        if (cloudMessagingManager != null) {
            cloudMessagingManager.getAsyncMessageObservable().addObserver(
                    (cloudMessage) -> {
                        // Only NotificationAvailable messages start a poll; the observer's promise
                        // resolves to false in both branches, after the poll in the first case.
                        if (cloudMessage.getEventType() ==
                                CloudMessage.CloudMessageEventType.NotificationAvailable) {
                            return handleCloudMessage().asConst(false);
                        } else {
                            return Async.PromiseFromResult(false);
                        }
                    }
            );
        }
    }

    /**
     * With delete set, the current key for the lock is removed only if no specific key was
     * requested or the requested key is the current one. With renew set, new crypt artifacts are
     * queried. The result tells whether the requested key is gone afterwards.
     */
    private Promise<Boolean> deleteOrRenewKeyAsync(
            String userId,
            String mobileId,
            String lockId,
            String requestedMobileKeyId,
            boolean delete,
            boolean renew,
            CancellationToken cancellationToken) {

        if (delete) {
            // Only delete the current key if no specific key was requested or if it's the
            // requested one.
            CryptArtifacts currentKey = keyManager.getCryptArtifactsForMobile(userId, mobileId, lockId);
            if (currentKey != null) {
                String currentKeyId = currentKey.getId();
                if (requestedMobileKeyId == null || requestedMobileKeyId.equals(currentKeyId)) {
                    // requestedMobileKeyId is passed on as is, so it is null when the notification
                    // named no specific key.
                    keyManager.deleteKey(userId, mobileId, lockId, requestedMobileKeyId);
                }
            }
        }
        if (renew) {
            return keyManager.queryNewOrRenewCryptArtifactsAsync(
                    userId,
                    mobileId,
                    lockId,
                    null,
                    null,
                    cancellationToken
            ).continueOnUi((result) -> {

                // Report true unless the requested key is still the current one.
                CryptArtifacts currentKey = keyManager.getCryptArtifactsForMobile(userId, mobileId,
                        lockId);

                // Example: requested key k1 and current key k1 before renewal. If renewal leaves
                // k2 current, the result is true; if k1 is still current, the result is false.
                // With no requested key, the result is always true.
                return (currentKey == null ||
                        requestedMobileKeyId == null ||
                        !requestedMobileKeyId.equals(currentKey.getId()));
            });
        } else {
            // Without renewal the result is true whether or not a key was actually deleted.
            return Async.PromiseFromResult(true);
        }
    }

    /**
     * Errors from the poll are logged and swallowed, so the cloud message observer's promise does
     * not fail because of them.
     */
    private Promise<Void> handleCloudMessage() {

        return poll(CancellationTokens.None).continueOnUiWithAsyncResult((resultWrapper) -> {

            try {
                resultWrapper.get();
            } catch (Exception e) {
                Log.e(TAG, "Couldn't poll for notifications.", e);
            }

            return null;
        });
    }

    /**
     * A Boolean value is used directly; anything else goes through toString and
     * Boolean.parseBoolean, so "TRUE" gives true while "yes" or 1 give false. A missing map or key
     * gives the default.
     */
    private static boolean parseBoolProperty(
            Map<String, Object> props,
            String key,
            boolean defaultValue) {

        if (props == null)
            return defaultValue;

        Object value = props.get(key);

        if (value == null)
            return defaultValue;

        if (value instanceof Boolean)
            return (Boolean) value;

        return Boolean.parseBoolean(value.toString());
    }

    /**
     * Updates the config and polls for notifications. If a poll is already running, another one
     * is started once it has finished.
     */
    private Promise<Void> poll(CancellationToken cancellationToken) {

        // A trigger during an active poll returns at once and only sets the flag; because the flag
        // is a boolean, several such triggers still cause just one extra poll.
        if (requestActive) {
            requestWaiting = true;
            return Async.PromiseFromResult(null);
        }

        requestActive = true;
        // Cleared before starting, so only triggers that arrive after this point cause a rerun.
        requestWaiting = false;

        List<Promise<Void>> pollRequests = new ArrayList<>();
        // The config update and the notification poll are started together, and whenAll combines
        // both into one promise.
        pollRequests.add(configManager.updateConfigAsync(cancellationToken));
        pollRequests.add(pollForNotificationsAsync(cancellationToken));

        return Async.whenAll(pollRequests).asVoid().continueAsyncOnUiWithAsyncResult(
                (resultWrapper) -> {

                    try {
                        // Errors are logged and not rethrown, so requestActive is reset below
                        // whether the poll succeeded or failed.
                        resultWrapper.get();
                    } catch (Exception e) {
                        net.dalsalix.mc.utils.Log.e(TAG, "Error while polling for notifications.", e);
                    }

                    requestActive = false;

                    if (requestWaiting) {
                        // Reruns with the same token and chains onto the returned promise, so the
                        // caller's promise completes only after all follow-up polls triggered
                        // meanwhile.
                        return poll(cancellationToken);
                    } else {
                        return Async.PromiseFromResult(null);
                    }
                }
        );
    }

    private Promise<Void> pollForNotificationsAsync(
            InternalUser user,
            CancellationToken cancellationToken) {

        final String mobileId = user.getMobileId();
        // Users without a mobile ID are skipped and no request is made for them.
        if (mobileId == null) {
            return Async.first();
        }

        // Fetch mobile operation bundler.
        AsyncCallBundler<Void> operationBundler = this.operationBundlersByMobileId.get(mobileId);
        // Lazily creates and stores the bundler, so later calls for this mobile reuse it.
        if (operationBundler == null) {
            operationBundler = new AsyncCallBundler<>();
            this.operationBundlersByMobileId.put(mobileId, operationBundler);
        }

        // Run the request through the mobile's operation bundler.
        return operationBundler.runAsync(() -> Async.firstAsync(() -> {

            String getNotificationsUri = uriFactory.getGetNotificationsUri(mobileId);

            // TypeToken keeps the generic element type for Gson deserialization of the response
            // list, which a plain class literal would lose to erasure.
            Type resultType = new TypeToken<ArrayList<Notification>>() {
            }.getType();

            // Execute GetNotifications request.
            return restHandler.<Object, List<Notification>>executeRequest(
                    user.getId(),
                    getNotificationsUri,
                    HttpRequest.HttpMethod.GET,
                    null,
                    resultType,
                    cancellationToken);

            // Process notifications that were returned.
        }).continueAsyncOnUi((notifications) -> processNotifications(user, notifications, cancellationToken)));
    }

    /**
     * Dispatches on the notification type, then deletes the notification on the server, passing
     * whether handling updated anything. Any failure, whether synchronous or in either step, makes
     * the returned promise fail.
     */
    private Promise<Void> processNotification(
            String userId,
            String myMobileId,
            Notification notification,
            CancellationToken cancellationToken) {

        try {
            Notification.NotificationType notificationType = notification.getNotificationType();

            Promise<Boolean> notificationHandlingPromise = null;
            // A null type, like any unlisted type, is only logged; the notification is still
            // deleted, reported as not updated.
            if (notificationType == null) {
                net.dalsalix.mc.utils.Log.w(TAG, "unknown notification type: " + notificationType);
            } else {
                switch (notificationType) {
                    case UpdateRcl:
                        notificationHandlingPromise = updateRclAsync(
                                userId,
                                myMobileId,
                                notification.getLockId(),
                                cancellationToken);
                        break;

                    case UpdatePushRecords:
                        notificationHandlingPromise = updatePushRecordsAsync(
                                userId,
                                myMobileId,
                                notification.getLockId(),
                                cancellationToken);
                        break;

                    case DeleteKey:
                        notificationHandlingPromise = deleteOrRenewKeyAsync(
                                userId,
                                myMobileId,
                                notification.getLockId(),
                                notification.getMobileKeyId(),
                                true,
                                false,
                                cancellationToken);
                        break;

                    case RenewKey:

                        boolean soft;

                        // The soft flag decides whether the current key is deleted before renewal.
                        // Props {soft: true} give delete false and renew true, while missing props
                        // default to false, so the key is deleted and then renewed.
                        soft = parseBoolProperty(notification.getProps(), "soft", false);

                        notificationHandlingPromise = deleteOrRenewKeyAsync(
                                userId,
                                myMobileId,
                                notification.getLockId(),
                                notification.getMobileKeyId(),
                                !soft,
                                true,
                                cancellationToken);
                        break;
                    default:
                        net.dalsalix.mc.utils.Log.w(TAG, "unknown notification type: " + notificationType);
                }
            }

            // Unhandled types get a false result, so they still reach the delete step below.
            if (notificationHandlingPromise == null)
                notificationHandlingPromise = Async.PromiseFromResult(false);

            // Add final tasks to the chain via onUi.
            return notificationHandlingPromise.continueAsyncOnUi(
                    (updated) -> {
                        // Delete notification.
                        String deleteNotificationUri = uriFactory.getDeleteNotification(
                                myMobileId,
                                notification.getId(),
                                updated);

                        // The DELETE request has no body and no result type, and its result is
                        // discarded via asVoid.
                        return restHandler.executeRequest(
                                userId,
                                deleteNotificationUri,
                                HttpRequest.HttpMethod.DELETE,
                                null,
                                null,
                                cancellationToken).asVoid();
                    }).continueOnUiWithAsyncResult(
                    (resultWrapper) -> {
                        // Log all errors and pass them on to the caller.
                        try {
                            // Failures of the handling or of the delete request are logged here
                            // and make the returned promise fail, so the caller can retry.
                            resultWrapper.get();
                        } catch (Exception e) {
                            net.dalsalix.mc.utils.Log.e(TAG, "Couldn't process notification.", e);
                            // Rethrowing makes the promise fail, so processNotifications'
                            // catchOnUi sees the failure and queues the notification for another
                            // round.
                            throw new RuntimeException(e);
                        }

                        return null;
                    }
            );
        } catch (Exception e) {
            // Synchronous failures are also logged and turned into a failed promise.
            net.dalsalix.mc.utils.Log.e(TAG, "Couldn't process notification.", e);

            // Synchronous failures, such as a null notification failing on getNotificationType,
            // become a failed promise and are therefore retried the same way as asynchronous ones.
            return Async.PromiseFromException(e);
        }
    }

    /**
     * Processes the list in rounds inside loopAsync. The first round takes every notification, and
     * each later round takes only those that failed in the previous one. With maxTrials 2 there is
     * at most one retry, after the delay.
     */
    private Promise<Void> processNotifications(
            InternalUser user,
            List<Notification> notifications,
            CancellationToken cancellationToken) {

        final int maxTrials = 2;
        final long intervalBetweenTrials = 10000;
        // Holders let the lambdas update the counter and the list across loop iterations, since
        // captured locals must be effectively final.
        Holder<Integer> trials = new Holder<>(0);
        Holder<List<Notification>> failedNotificationsHolder = new Holder<>(notifications);

        return Async.loopAsync(
                () -> {
                    // First round: the full list from the server; later rounds: the failures
                    // assigned at the end of the previous round.
                    List<Notification> notificationsThisRound =
                            failedNotificationsHolder.value;

                    // Collect notifications that failed.
                    List<Notification> failedNotifications = new ArrayList<>();

                    // Process the notifications of this round.
                    Promise<Void> chain = Async.foreachAsync(
                            notificationsThisRound,
                            (notification) -> processNotification(
                                    user.getId(),
                                    user.getMobileId(),
                                    notification,
                                    cancellationToken
                            ).catchOnUi((ex) -> {
                                        // Catching per notification keeps foreachAsync moving, so
                                        // one failure does not stop the rest of the round.
                                        net.dalsalix.mc.utils.Log.w(TAG, "Couldn't process notification " +
                                                notification.getId() + ".", ex);
                                        // Mark notification to be re-processed.
                                        failedNotifications.add(notification);
                                        return null;
                                    }
                            ).asConst(LoopResult.Continue));

                    // Runs after every notification of the round has been attempted, so
                    // failedNotifications is complete here.
                    return chain.continueAsyncOnUi((x) -> {
                        // Check if we are allowed to retry another time and if there are
                        // notifications that failed.
                        if (++trials.value < maxTrials && !failedNotifications.isEmpty()) {
                            // Example: after round 1, trials is 1, which is below maxTrials 2, so
                            // if any notification failed the loop waits and continues. After round
                            // 2, trials is 2, so the loop breaks even if some notifications still
                            // failed.
                            failedNotificationsHolder.value = failedNotifications;

                            // In 10 seconds we will wake up and process the failed notifications
                            // again
                            return Async.delayAsync(intervalBetweenTrials).asConst(LoopResult.Continue);
                        }

                        // Breaks when nothing failed or when the retry limit is reached;
                        // notifications that still failed are not retried by this call.
                        return Async.PromiseFromResult(LoopResult.Break);
                    });
                });
    }

    /**
     * Always reports true on success, so the notification is deleted as updated.
     */
    private Promise<Boolean> updatePushRecordsAsync(
            String userId,
            String mobileId,
            String lockId,
            CancellationToken cancellationToken) {

        return keyManager.updatePushRecordsAsync(
                userId,
                mobileId,
                lockId,
                cancellationToken).asConst(true);
    }

    /**
     * Always reports true on success, so the notification is deleted as updated.
     */
    private Promise<Boolean> updateRclAsync(
            String userId,
            String mobileId,
            String lockId,
            CancellationToken cancellationToken) {

        return keyManager.refreshRclAsync(
                userId,
                mobileId,
                lockId,
                cancellationToken).asConst(true);
    }

    /**
     * Implements {@link NotificationManager#pollForNotificationsAsync(CancellationToken)} to poll for notifications from the server.
     *
     * @param cancellationToken Token to be able to cancel poll request.
     * @return Promise
     */
    @Override
    public Promise<Void> pollForNotificationsAsync(CancellationToken cancellationToken) {

        // Wait for a pending logon, then poll for the notifications of each user.
        return Async.firstAsync(
                () -> userManager.waitForPendingLogonAsync(cancellationToken)
        ).continueAsyncOnUi((x) -> Async.foreachAsync(
                userManager.getUsers(),
                (user) -> pollForNotificationsAsync(user, cancellationToken)
                        .catchOnUi((ex) -> {
                                    // A failure for one user is logged and swallowed, so the
                                    // remaining users are still polled and the overall promise
                                    // does not fail because of it.
                                    net.dalsalix.mc.utils.Log.w(TAG, "Couldn't poll for notification for user " +
                                            user.getId() + ".", ex);
                                    return null;
                                }
                        ).asConst(LoopResult.Continue)));
    }
}
