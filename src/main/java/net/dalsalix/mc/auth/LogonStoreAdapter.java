/*
 * Keeps per-user auth data in a Dao and connects it to a UserManager and an AuthenticationHandler.
 * Login goes through userManager.logInAsync and then saves the data under the user id it returns.
 * A refresh reads the stored refresh data, asks the inner handler for new data, saves that data
 * and hands back its bearer token. Concurrent refreshes for one user share a single pending
 * promise. link must be called before authenticateAsync or the public refresh, and
 * setAuthenticationHandler before any refresh or sign-out.
 */
package net.dalsalix.mc.auth;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.UserManager;
import com.zallevo.mobile.utils.Observable;

import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.model.auth.AuthData;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

public class LogonStoreAdapter implements Authenticatable {
    static final String TAG = LogonStoreAdapter.class.getSimpleName();
    /**
     * Every Dao call in this class uses this same key, so all auth data sits in one partition and
     * is told apart only by user id.
     */
    private static final String PARTITION_KEY = "";
    /**
     * Holds one promise per user while a refresh for that user runs; the entry is removed in
     * finallyOnUi once that refresh settles.
     */
    private final Map<String, Promise<String>> pendingRefreshByUserId = new HashMap<>();
    /**
     * Exposed through getTokenRefreshHandler; it forwards refresh requests to the deduplicating
     * inner refresh and failure notices to the refresh-failed observers.
     */
    private final TokenRefreshHandler tokenRefreshHandler = new TokenRefreshHandler() {
        @Override
        public void onRefreshFailed(final String userId) {
            refreshFailedObservableSubject.invoke(userId);
        }

        @Override
        public Promise<String> refreshAuthenticationAsync(final String userId, final CancellationToken cancellationToken) {
            return refreshAuthenticationInnerAsync(userId, cancellationToken);
        }
    };
    private final Dao<AuthData> authDataDao;
    /**
     * Used without a null check by the refresh and sign-out chains, so it must be set first.
     */
    private AuthenticationHandler inner;
    private UserManager userManager;
    private ObserverSubject<String> refreshFailedObservableSubject = new ObserverSubject<>();

    @SuppressWarnings("WeakerAccess")
    public LogonStoreAdapter(final Dao<AuthData> authDataDao) {
        this.authDataDao = authDataDao;
    }

    /**
     * Returns its argument unchanged so it can sit at the end of a promise chain as a pure logging
     * step.
     */
    static String logAuthenticationDone(final String userId) {
        Log.d(TAG, "authenticateAsync done");
        return userId;
    }

    @Override
    public void addAuthData(final String userId, final AuthData model) {
        authDataDao.save(PARTITION_KEY, userId, model);
    }

    @Override
    public Promise<String> authenticateAsync(final AuthData data, final CancellationToken cancellationToken) {
        Log.d(TAG, "authenticateAsync");
        verifyUserManager();
        return Async.firstAsync(() -> userManager.logInAsync(data.getBearerToken(), cancellationToken)
                .catchOnUi(error -> {
                    Log.e(TAG, "Failed to authenticated", error);
                    // Logs the error and then rethrows it unwrapped, so the returned promise still
                    // fails with the original error.
                    throw sneakyThrow(error);
                }))
                .continueOnUi(userId -> {
                    Log.d(TAG, "logon was successful. UserId: " + userId);
                    // The data is saved only after login succeeds, and under the user id the
                    // UserManager returned rather than one supplied by the caller.
                    authDataDao.save(PARTITION_KEY, userId, data);
                    return userId;
                })
                .continueOnUi(AuthenticationDoneLogger.INSTANCE);
    }

    @Override
    public void setAuthenticationHandler(final AuthenticationHandler inner) {
        this.inner = inner;
    }

    // returns the promise that was issued to an active request, otherwise creates a new promise with the new token
    private Promise<String> refreshAuthenticationInnerAsync(final String userId, final CancellationToken cancellationToken) {
        // if another refresh request is already running, return the promise of that request
        final Promise<String> currentPendingRequest = pendingRefreshByUserId.get(userId);
        // A second request for the same user while one is running gets that running promise, so
        // the inner handler is asked only once.
        if (currentPendingRequest != null) {
            return currentPendingRequest;
        }

        final AuthData authData = authDataDao.get(PARTITION_KEY, userId);
        final String refreshData;
        // With no stored data, null refresh data goes to the inner handler, and
        // RefreshErrorHandler turns any failure into the TokenRefreshFailed error.
        if (authData != null) {
            refreshData = authData.getRefreshData();
        } else {
            refreshData = null;
            Log.w(TAG, "No auth data found for user " + userId + ".");
        }

        final PromiseSource<String> promiseSource = new PromiseSource<>();
        // The shared promise is registered before the chain starts, so any call made while this
        // refresh runs receives it.
        pendingRefreshByUserId.put(userId, promiseSource.getPromise());
        return Async.firstAsync(() -> inner.refreshAuthenticationAsync(refreshData, cancellationToken))
                .catchOnUi(new RefreshErrorHandler(authData))
                .continueOnUi(data -> {
                    authDataDao.save(PARTITION_KEY, userId, data);
                    // A null result from the inner handler is still saved and yields a null token.
                    return data == null ? null : data.getBearerToken();
                })
                .finallyOnUi(() -> pendingRefreshByUserId.remove(userId))
                .continueOnUiWithAsyncResult((result) -> {
                    // Passes the value or the error to the shared promise, so every waiting caller
                    // sees the same outcome; result.get() then rethrows any error for this chain.
                    promiseSource.setAsyncResult(result);
                    return result.get();
                });
    }

    /**
     * Requires link to have been called, since userManager is used without verifyUserManager.
     */
    public Void clearBearerTokens() {
        for (String userId : userManager.getUsers()) {
            clearBearerToken(userId);
        }

        return null;
    }

    private void clearBearerToken(final String userId) {
        final AuthData previousModel = authDataDao.get(PARTITION_KEY, userId);
        if (null == previousModel) {
            return;
        }

        // Keeps the refresh data so a later refresh can still succeed while getAccessToken returns
        // null.
        final AuthData authData = new AuthData(null, previousModel.getRefreshData());
        authDataDao.save(PARTITION_KEY, userId, authData);
    }

    public String getAccessToken(final String userId) {
        final AuthData authData = authDataDao.get(PARTITION_KEY, userId);
        if (null == authData) {
            return null;
        }

        return authData.getBearerToken();
    }

    public Observable<String> getRefreshFailedObservable() {
        return this.refreshFailedObservableSubject.getObservable();
    }

    public TokenRefreshHandler getTokenRefreshHandler() {
        return this.tokenRefreshHandler;
    }

    public void link(final UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Errors never reach the caller: the returned promise resolves either way, and only a
     * TkException with the TokenRefreshFailed code notifies the refresh-failed observers.
     */
    public Promise<Void> refreshAuthenticationAsync(final String userId, final CancellationToken cancellationToken) {
        verifyUserManager();
        return Async.firstAsync(() -> refreshAuthenticationInnerAsync(userId, cancellationToken))
                .continueOnUi(accessToken -> {
                    userManager.updateAccessToken(userId, accessToken);
                    return null;
                }).catchOnUi(tkError -> {
                    final Exception internalException = tkError.getSyncSrcException();
                    Log.e(TAG, "Token refresh failed.", internalException);

                    if (internalException instanceof TkException) {
                        final TkException tkException = (TkException) internalException;
                        // RefreshErrorHandler raises this code when no auth data was stored for
                        // the user.
                        if (tkException.getErrorCode().equals("AuthenticationErrorCodes.TokenRefreshFailed")) {
                            tokenRefreshHandler.onRefreshFailed(userId);
                        }
                    }

                    return null;
                })
                .asVoid();
    }

    public Promise<Void> signOutAsync(final String userId, final CancellationToken cancellationToken) {
        // Local data is deleted before the inner handler is called, so it is gone even if that
        // remote sign-out fails; an unknown user fails the promise and the inner handler is not
        // called.
        return Async.first(() -> {
            final AuthData user = authDataDao.get(PARTITION_KEY, userId);
            if (null == user) {
                throw new IllegalStateException("user with id " + userId + " was not signed in");
            }

            authDataDao.delete(PARTITION_KEY, userId);
            return user;
        })
                .continueAsyncOnUi(user -> inner.signOutAsync(user.getRefreshData(), cancellationToken));
    }

    private void verifyUserManager() {
        if (null == userManager) {
            throw new IllegalStateException("Instance not linked to a UserManager.");
        }
    }

    // Rethrows the given throwable without having to declare it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception leaves without being declared; the
        // declared return type only lets callers write throw sneakyThrow(e), and the method never
        // returns.
        throw (T) thrown;
    }
}
