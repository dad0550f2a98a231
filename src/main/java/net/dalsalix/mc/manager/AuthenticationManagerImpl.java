/*
 * Keeps each user's access token in a DAO and sends authenticated requests that recover from HTTP
 * 401 by refreshing the token and retrying once. Two maps keyed by user id hold the shared state.
 * One holds the refresh in progress, so concurrent 401s share one refresh and later requests wait
 * for it. The other holds a logout cancellation source, so removeAuthToken can cancel requests
 * still in flight. The provider returned by getHttpAuthenticationProvider routes requests through
 * executeWithRefreshAsync, and authenticateAsync stores the first token after a user lookup
 * succeeds.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;

import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.HttpAuthUtils;
import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.auth.AuthStorageData;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpResponse;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Log;

public class AuthenticationManagerImpl implements AuthenticationManager {

    private static final String TAG = AuthenticationManagerImpl.class.getSimpleName();
    /**
     * Every read, save and delete in this class uses this one partition key, so stored auth data
     * is told apart by user id alone.
     */
    private static final String PARTITION_KEY = "";

    private final UriFactory uriFactory;
    final Dao<AuthStorageData> authDataDao;
    private final AsyncHttpRequestExecutor restExecutor;
    private final RestHandler restHandler;
    private final TokenRefreshHandler tokenRefreshHandler;

    public AuthenticationManagerImpl(UriFactory uriFactory,
                                     Dao<AuthStorageData> authDataDao,
                                     AsyncHttpRequestExecutor restExecutor,
                                     RestHandler restHandler,
                                     TokenRefreshHandler tokenRefreshHandler) {
        this.uriFactory = uriFactory;
        this.authDataDao = authDataDao;
        this.restExecutor = restExecutor;
        this.restHandler = restHandler;
        this.tokenRefreshHandler = tokenRefreshHandler;
    }

    /**
     * Waits for any refresh already pending for the user, then sends the request with the stored
     * bearer token. On a 401 it joins or starts a refresh and, if that succeeds, re-sends with the
     * new token. Rejects when no auth data is stored for the user.
     */
    final Promise<HttpResponse> executeWithRefreshAsync(AsyncHttpRequestExecutor restExecutor, String userId, HttpRequest request, CancellationToken token)
    {
        Promise<Boolean> pendingTokenRefreshAsync = pendingRefreshsByUserId.get(userId);

        Promise<Boolean> queueAfterPendingRefresh;

        if (pendingTokenRefreshAsync == null)
        {
            // No refresh is pending, so the chain continues with an already completed promise.
            queueAfterPendingRefresh = Async.PromiseFromResult(null);
        }
        else
        {
            // A refresh of the authentication token is already running. We don't want
            // to start another one, but to wait for the pending request to complete.
            Log.d(TAG, "executeRequestAsync: Waiting for a pending token refresh before executing the request.");

            // Note: We are using catch here, to make sure the previous pending request does
            // not influence the queued call.
            queueAfterPendingRefresh = pendingTokenRefreshAsync.catchOnUi(ex -> null);
        }

        return queueAfterPendingRefresh.continueAsyncOnUi(ignore ->
        {
            // Read only after the pending refresh settles, so a token saved by that refresh is the
            // one used.
            AuthStorageData authStorageData = authDataDao.get(PARTITION_KEY, userId);

            if (authStorageData == null)
                return Async.PromiseFromException(new RuntimeException("User authentication is unknown."));

            // One source per user is shared by all of that user's requests; after removeAuthToken
            // removes it, the next request creates a fresh, uncancelled one.
            CancellationTokenSource logoutCancellationTokenSource = logoutCancellationTokensByUserId.get(userId);

            if (logoutCancellationTokenSource == null) {
                logoutCancellationTokenSource = new CancellationTokenSource();
                logoutCancellationTokensByUserId.put(userId, logoutCancellationTokenSource);
            }

            CancellationToken logoutCancellationToken = logoutCancellationTokenSource.getToken();

            // The combined token fires when either the caller's token or the user's logout token
            // is cancelled; with no caller token, only logout can cancel.
            CancellationToken mixedCt = token != null
                    ? CancellationTokens.any(token, logoutCancellationToken)
                    : logoutCancellationToken;

            return Async.first(() -> HttpAuthUtils.applyBearerAuthentication(restExecutor, authStorageData.getAccessToken()))
                    .continueAsyncOnUi(authenticatedRestClient -> authenticatedRestClient.executeRequestAsync(request, mixedCt))
                    .continueAsyncOnUi(result ->
                    {
                        // Only a 401 with a refresh handler present starts the refresh path; any
                        // other status is returned unchanged.
                        if (result.getStatusCode() == 401
                                && tokenRefreshHandler != null)
                        {
                            Promise<Boolean> refreshTokenPromiseAsync;
                            // Checked again because another request may have started a refresh
                            // while this one was in flight.
                            Promise<Boolean> currentPendingTokenRefresh = pendingRefreshsByUserId.get(userId);

                            if (currentPendingTokenRefresh == null)
                            {
                                Log.d(TAG, "executeRequestAsync: Request failed with HTTP 401. Trying to refresh the authentication token.");

                                // The request was not authorized so we'll refresh the authentication token.
                                // After the token was refreshed, we can start a new rest client and re-execute the request.

                                Promise<Boolean> tokenRefreshPromise = refreshAuthenticationAsync(userId, mixedCt);
                                // The raw refresh promise is registered so concurrent requests
                                // wait on it; the finallyOnUi below clears the entry once it
                                // settles, so a later 401 starts a new refresh.
                                pendingRefreshsByUserId.put(userId, tokenRefreshPromise);

                                refreshTokenPromiseAsync = tokenRefreshPromise.finallyOnUi(() -> pendingRefreshsByUserId.remove(userId));
                            }
                            else
                            {
                                Log.d(TAG, "executeRequestAsync: Request failed with HTTP 401. Waiting for pending token refresh to complete.");
                                refreshTokenPromiseAsync = currentPendingTokenRefresh;
                            }

                            return refreshTokenPromiseAsync.continueAsyncOnUi(refreshSuccessful ->
                            {
                                // A failed refresh returns the original 401 response, not an
                                // error, because refreshAuthenticationAsync resolves every failure
                                // to false.
                                if (!refreshSuccessful)
                                {
                                    return Async.PromiseFromResult(result);
                                }

                                // Re-read from the DAO, where refreshAuthenticationAsync saved the
                                // new token.
                                AuthStorageData updatedUserAuthentication = authDataDao.get(PARTITION_KEY, userId);
                                String refreshedAccessToken = updatedUserAuthentication.getAccessToken();

                                // The second response is returned as-is, even if it is another
                                // 401, so each call retries at most once.
                                return HttpAuthUtils.applyBearerAuthentication(restExecutor, refreshedAccessToken)
                                        .executeRequestAsync(request, token);
                            });
                        }
                        return Async.PromiseFromResult(result);
                    });
        });
    }

    /**
     * Holds at most one refresh promise per user id; each entry is removed when its refresh
     * settles.
     */
    private Map<String, Promise<Boolean>> pendingRefreshsByUserId = new HashMap<>();
    private Map<String, CancellationTokenSource> logoutCancellationTokensByUserId = new HashMap<>();

    /**
     * Resolves true after saving a new token. Resolves false when there is no handler, when the
     * handler yields null, or when the refresh fails. Stored auth is deleted and the handler
     * notified only for a TkException with the token-refresh-failed code.
     */
    private Promise<Boolean> refreshAuthenticationAsync(String userId, CancellationToken token)
    {
        return Async.firstAsync(() ->
        {
            if (tokenRefreshHandler == null)
            {
                // A null result here becomes false in the next step, so a missing handler counts
                // as a failed refresh.
                return Async.PromiseFromResult(null);
            }

            return tokenRefreshHandler.refreshAuthenticationAsync(userId, token);
        }).continueOnUi(accessToken ->
        {
            if (accessToken == null) {
                // The access token could not be refreshed.
                return false;
            }

            // The new AuthStorageData holds only the access token and replaces what was stored for
            // the user.
            authDataDao.save(PARTITION_KEY, userId, new AuthStorageData(accessToken));
            return true;
        }).catchOnUi(ex ->
        {
            Throwable exception = ex.getSyncSrcException();

            Log.e(TAG, "Token refresh failed.", exception);

            if (exception instanceof TkException) {
                TkException tkException = (TkException) exception;
                String errorCode = tkException.getErrorCode();

                // Only a failed token refresh removes the stored authentication; other errors keep it.
                if (errorCode.equals("AuthenticationErrorCodes.TokenRefreshFailed")) {
                    authDataDao.delete(PARTITION_KEY, userId);

                    tokenRefreshHandler.onRefreshFailed(userId);
                }
            }

            // Every failure resolves to false instead of rejecting, so requests waiting on this
            // refresh fall back to their 401 response.
            return false;
        });
    }

    @Override
    public Promise<InternalUser> authenticateAsync(String accessToken, CancellationToken token)
    {
        if (accessToken == null)
            throw new IllegalArgumentException();

        // Built straight from restExecutor, outside the refresh path, so a 401 here is not
        // retried.
        final AsyncHttpRequestExecutor restClient = HttpAuthUtils.applyBearerAuthentication(restExecutor, accessToken);

        return Async.firstAsync(() ->
        {
            String getCurrentUserUri = uriFactory.getUserInfoUri(false);
            return restHandler.<Object, InternalUser>executeRequest(restClient, getCurrentUserUri, HttpRequest.HttpMethod.POST, null,
                    InternalUser.class, token)
                    .catchOnUi(ex ->
                    {
                        android.util.Log.e(TAG, "Failed to authenticateAsync", ex);
                        // Rethrown after logging so the caller's promise still rejects.
                        throw ex;
                    });
        }).continueOnUi(user ->
        {
            if (user == null || user.getId() == null)
            {
                throw new RuntimeException("no user returned");
            }

            // Overwrites any token stored earlier for this user id.
            authDataDao.save(PARTITION_KEY, user.getId(), new AuthStorageData(accessToken));

            return user;
        });
    }

    private final HttpAuthenticationProvider httpAuthenticationProvider = new HttpAuthenticationProvider()
    {
        @Override
        public AsyncHttpRequestExecutor applyAuthenticationWithRefresh(final AsyncHttpRequestExecutor httpExecutor, final String userId)
        {
            // Without a user id the executor is returned unwrapped, with no authentication added.
            if (userId == null)
            {
                return httpExecutor;
            }

            // Each request goes through executeWithRefreshAsync, so it reads the latest stored
            // token rather than one captured now.
            return new AsyncHttpRequestExecutor()
            {
                @Override
                public Promise<HttpResponse> executeRequestAsync(HttpRequest request, CancellationToken cancellationToken)
                {
                    return executeWithRefreshAsync(httpExecutor, userId, request, cancellationToken);
                }

                @Override
                public AsyncHttpRequestExecutor withInterceptor(HttpRequestInterceptor httpRequestInterceptor)
                {
                    // The interceptor wraps this executor, so intercepted requests still take the
                    // refresh path.
                    return HttpUtils.applyRequestInterceptor(this, httpRequestInterceptor);
                }
            };
        }

        @Override
        public HttpRequestInterceptor getAuthenticationInterceptor(String userId) {
            if (userId == null) {
                // Without a user, requests are passed on unchanged.
                return request -> request;
            }

            // The interceptor holds the token string read here, so a later refresh does not change
            // the token it adds.
            AuthStorageData authStorageData = authDataDao.get(PARTITION_KEY, userId);

            // Throws when called, not on a later request, if the user has no stored auth.
            if (authStorageData == null)
                throw new IllegalStateException("auth data not found for user");

            return HttpAuthUtils.getBearerAuthenticationInterceptor(authStorageData.getAccessToken());
        }
    };

    @Override
    public HttpAuthenticationProvider getHttpAuthenticationProvider() {
        return httpAuthenticationProvider;
    }

    @Override
    public boolean removeAuthToken(String userId) {
        CancellationTokenSource cancellationTokenSource = logoutCancellationTokensByUserId.get(userId);

        if (cancellationTokenSource != null) {
            cancellationTokenSource.requestCancellation();
            // Removed so the next request for this user creates a fresh source instead of one
            // already cancelled.
            logoutCancellationTokensByUserId.remove(userId);
        }
        AuthStorageData authStorageData = authDataDao.get(PARTITION_KEY, userId);

        if (authStorageData == null) {
            return false;
        }

        authDataDao.delete(PARTITION_KEY, userId);
        return true;
    }

    @Override
    public void updateAccessToken(String userId, String accessToken) {
        authDataDao.save(PARTITION_KEY, userId, new AuthStorageData(accessToken));
    }
}
