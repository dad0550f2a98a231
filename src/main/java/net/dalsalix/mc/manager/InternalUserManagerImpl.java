package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.LoopResult;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.Mobile;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

/**
 * Implementation of a user manager that uses the {@link Dao} to persist
 * the user information.
 */

public class InternalUserManagerImpl implements InternalUserManager {
    private static final String TAG = InternalUserManagerImpl.class.getSimpleName();
    private static final String PARTITION_KEY = "";

    /**
     * Observable which is invoked as soon as a user is about to log off.
     * The selected user will still be available at this point.
     */
    private final ObserverSubject<InternalUser> onLogoff = new ObserverSubject<>();

    /**
     * Promises that represent a pending operation that adds a new user.
     * Upon completion of a promise, the promise is untracked.
     */
    private final Set<Promise<?>> pendingLogonPromises = new HashSet<>();

    private final Dao<InternalUser> userDao;
    private final UriFactory uriFactory;
    private final UserRestHandler restHandler;
    private final CloudMessagingManager cloudMessagingManager;
    private final DeviceManager deviceManager;

    public InternalUserManagerImpl(final Dao<InternalUser> userDao, final UriFactory uriFactory,
                                   final UserRestHandler restHandler,
                                   final CloudMessagingManager cloudMessagingManager,
                                   final DeviceManager deviceManager) {

        this.restHandler = restHandler;
        this.cloudMessagingManager = cloudMessagingManager;
        this.deviceManager = deviceManager;

        // Only the DAO is required here. A null cloud messaging manager is allowed and is checked
        // wherever it is used.
        if (userDao == null)
            throw new IllegalArgumentException("invalid DataContext");
        this.userDao = userDao;

        this.uriFactory = uriFactory;

        if (cloudMessagingManager != null) {
            // Every token change is pushed to the backend for every stored user, so the
            // server-side mobile records follow the device's current token.
            cloudMessagingManager.getAsyncTokenChangedObservable().addObserver(cloudMessagingToken -> updateCloudMessagingToken(cloudMessagingToken));
        }
    }

    /**
     * Adds a new user to the system.
     * If a user with the same id already exists, it will be replaced.
     */
    private void addUser(InternalUser user) {
        // Null or empty ids are rejected because the id is the storage key.
        if (user == null || user.getId() == null || user.getId().isEmpty())
            throw new IllegalArgumentException("user was null or invalid");

        // The user id is the key, so saving a user whose id is already stored replaces that entry.
        userDao.save(PARTITION_KEY, user.getId(), user);
    }

    private Promise<Void> deregisterMobileAsync(final InternalUser user, final CancellationToken cancellationToken) {
        if (user == null) {
            return Async.PromiseFromException(new IllegalArgumentException("user must not be null"));
        }

        final String mobileId = user.getMobileId();
        // A user without a mobile registration has nothing to remove, so this resolves at once as
        // a success.
        if (mobileId == null) {
            return Async.PromiseFromResult(null);
        }

        // Only the mobile id is sent, because the DELETE needs nothing else to identify the
        // record.
        final Mobile mobile = new Mobile(mobileId, null, null, null);
        final String uri = this.uriFactory.getUpdateMobileUri(user.getId(), mobileId);
        return this.restHandler.executeRequest(user.getId(), uri, HttpRequest.HttpMethod.DELETE, mobile, null, cancellationToken);
    }

    private Promise<Mobile> registerMobileAsync(final InternalUser user, final String deviceId, final String androidId, final String cloudMessagingToken, final CancellationToken cancellationToken) {
        final Mobile mobile = new Mobile(null, deviceId, androidId, cloudMessagingToken);
        final String uri = this.uriFactory.getCreateMobileUri(user.getId());
        return this.restHandler.executeRequest(user.getId(), uri, HttpRequest.HttpMethod.PUT, mobile, Mobile.class, cancellationToken);
    }

    private Promise<Boolean> updateCloudMessagingToken(String cloudMessagingToken) {
        if (cloudMessagingToken == null || cloudMessagingToken.isEmpty()) {
            Log.e(TAG, "token was null or empty. Can not refresh ");
            return Async.PromiseFromResult(Boolean.FALSE);
        }

        // Work on a copy of the user list.
        List<InternalUser> userCopy = new ArrayList<>(getUsers());

        // Token refreshes are started by the observer and cannot be cancelled.
        final CancellationToken cancellationToken = CancellationTokens.None;
        // Each iteration turns both success and failure into Continue, so one user's failing
        // request never stops the others from being updated.
        return Async.foreachAsync(
                userCopy,
                (InternalUser user) -> {
                    if (user == null) {
                        Log.e(TAG, "User is null. Can not update cloud messaging token");
                        return Async.PromiseFromResult(LoopResult.Continue);
                    }

                    if (user.getMobileId() == null) {
                        final String androidId = deviceManager.getAndroidId();
                        // Users without a mobile id get a new mobile registration that carries the
                        // token, instead of an update to an existing one.
                        return registerMobileAsync(user, deviceManager.getDeviceId(), androidId, cloudMessagingToken, cancellationToken)
                                .continueOnUi(mobile -> {
                                    Log.d(TAG, "mobile was successfully registered: " + mobile.getId());
                                    // A user who logged off meanwhile is not stored again.
                                    if (getUserById(user.getId()) != null) {
                                        user.setMobileId(mobile.getId());
                                        addUser(user);
                                    }
                                    return null;
                                })
                                .catchOnUi(e -> {
                                    Log.e(TAG, "Failed to update cloud messaging token", e);
                                    return null;
                                })
                                .asConst(LoopResult.Continue);

                    } else {
                        return updateCloudMessagingTokenAsync(user, cloudMessagingToken, cancellationToken)
                                .continueOnUi(mobile -> {
                                    Log.d(TAG, "cloud message token was successfully updated for mobile " + mobile.getId());
                                    return null;
                                })
                                .catchOnUi(e -> {
                                    Log.e(TAG, "Failed to update cloud messaging token", e);
                                    return null;
                                })
                                .asConst(LoopResult.Continue);
                    }
                }
        ).asConst(Boolean.FALSE);
    }

    private Promise<Mobile> updateCloudMessagingTokenAsync(final InternalUser user, final String cloudMessagingToken, final CancellationToken cancellationToken) {
        if (user == null) {
            return Async.PromiseFromException(new IllegalArgumentException("user must not be null"));
        }
        // Checked here so an empty token is never sent to the server as an update.
        if (cloudMessagingToken == null || cloudMessagingToken.isEmpty()) {
            return Async.PromiseFromException(new IllegalArgumentException("cloudMessagingToken must not be null"));
        }

        final String mobileId = user.getMobileId();
        // An update needs an existing mobile id. Users without one go through registerMobileAsync
        // instead.
        if (mobileId == null) {
            return Async.PromiseFromException(new IllegalStateException("user has no cloud messaging registration"));
        }

        // Only the id and the new token are sent. The device fields stay null.
        final Mobile mobile = new Mobile(mobileId, null, null, cloudMessagingToken);
        final String uri = this.uriFactory.getUpdateMobileUri(user.getId(), mobileId);
        return this.restHandler.executeRequest(user.getId(), uri, HttpRequest.HttpMethod.PUT, mobile, Mobile.class, cancellationToken);
    }

    /**
     * Returns an observable that changes as soon as the current user session ends.
     */
    @Override
    public Observable<InternalUser> getLogoffObservable() {
        return this.onLogoff.getObservable();
    }

    /**
     * Returns the user with the given id. Returns null if such a user does not exist.
     */
    @Override
    public InternalUser getUserById(String userId) {
        return userDao.get(PARTITION_KEY, userId);
    }

    /**
     * Returns the users that are currently signed into the system.
     */
    @Override
    public List<InternalUser> getUsers() {
        List<InternalUser> items = userDao.getAll(PARTITION_KEY);
        // Never returns null, so callers can iterate the result without a check.
        return (items == null) ? new ArrayList<InternalUser>() : items;
    }

    @Override
    public boolean hasUsers() {
        final List<InternalUser> users = this.getUsers();
        return users != null && !users.isEmpty();
    }

    /**
     * Logs off the user with the given id.
     * If the specified user is not signed in to the system, nothing will happen.
     */
    @Override
    public Promise<Void> logOff(String userId, final CancellationToken cancellationToken) {
        // Get a local reference to the user.
        InternalUser user = getUserById(userId);

        // Make sure the user is logged in
        if (user == null)
            return Async.first();

        // Unregister the mobile (if a mobile id is available)
        return Async.firstAsync(() -> deregisterMobileAsync(user, cancellationToken))
                .catchOnUi(e -> {
                    // Deregistration errors are only logged, so the local logoff below still runs
                    // when the backend call fails.
                    Log.w(TAG, "Unregister mobile failed.", e);
                    return null;
                })
                .continueOnUi(v -> {
                    // Notify the cloud messaging manager about the log off.
                    if (cloudMessagingManager != null) {
                        cloudMessagingManager.cloudMessagingTokenReleased();
                    }

                    // Invoke the log off observable
                    onLogoff.invoke(user);

                    // Remove the user
                    userDao.delete(PARTITION_KEY, userId);
                    // The returned promise resolves only after the user record has been deleted.
                    return null;
                });
    }

    /**
     * Registers a user.
     */
    @Override
    public Promise<InternalUser> registerUserAsync(InternalUser user, final CancellationToken cancellationToken) {
        final String androidId = this.deviceManager.getAndroidId();
        final String deviceId = this.deviceManager.getDeviceId();

        // Get the cloud messaging token, if the manager is available
        final Promise<String> cloudMessagingTokenPromise =
                cloudMessagingManager != null ? cloudMessagingManager.getCloudMessagingTokenAsync() : Async.<String>PromiseFromResult(null);

        // The user is persisted only after the token lookup and the mobile registration have both
        // succeeded. If either fails, nothing is stored and the promise fails.
        final Promise<InternalUser> fullRegisterUserPromise =
            cloudMessagingTokenPromise
                .continueAsyncOnUi(
                        cloudMessagingToken -> {

                            // Add a mobile to this user
                            return registerMobileAsync(user, deviceId, androidId, cloudMessagingToken, cancellationToken)
                                    .continueOnUi(mobile -> {

                                        // Set the id
                                        user.setMobileId(mobile.getId());

                                        // Set the sign in time
                                        user.setSignInTime(new Date());

                                        // Add the user to the configuration
                                        addUser(user);

                                        // The mobile id and sign-in time are set before addUser,
                                        // so the stored record already carries them.
                                        return user;
                                    });
                        }
                );

        // The promise is tracked before it is handed out, so waitForPendingLogonAsync sees it
        // while it is still running.
        pendingLogonPromises.add(fullRegisterUserPromise);

        // Untracking runs in finally, so failed registrations are removed as well as successful
        // ones.
        return fullRegisterUserPromise
                .finallyOnUi(() -> pendingLogonPromises.remove(fullRegisterUserPromise));
    }

    @Override
    public Promise<Void> waitForPendingLogonAsync(final CancellationToken cancellationToken) {
        // With no logon pending, the wait completes at once.
        if (this.pendingLogonPromises.isEmpty()) {
            return Async.PromiseFromResult(null);
        }
        else {
            Log.d(TAG,"A logon process is pending - waiting for it to complete.");
            // The set is copied because the finally callbacks remove entries from it while this
            // wait is in progress. A failed logon also fails this wait.
            return Async.whenAll(new ArrayList<>(this.pendingLogonPromises))
                    .asVoid()
                    .finallyOnUi(() -> Log.d(TAG, "Waiting for pending logons completed."));
        }
    }

}
