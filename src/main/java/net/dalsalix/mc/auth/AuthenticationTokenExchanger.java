/*
 * Converts a bearer token from an external identity provider into an access token through the
 * native token exchange endpoint named in the server's auth config, then passes the result on to a
 * downstream Authenticatable. authenticateAsync runs the config query, the exchange and the
 * downstream authentication in that order. For refreshes the class sits in the middle: link
 * registers it as the downstream's handler, and refreshToken asks the upstream handler set through
 * setAuthenticationHandler for fresh provider tokens and exchanges them again. link must precede
 * authenticateAsync, and setAuthenticationHandler must precede any refresh or sign-out.
 */
package net.dalsalix.mc.auth;

import com.zallevo.mobile.TapkeyEndpointConfig;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import net.dalsalix.mc.model.AuthConfig;
import net.dalsalix.mc.model.auth.AuthData;
import net.dalsalix.mc.model.auth.TokenExchangeResponse;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.rest.UriUtils;
import net.dalsalix.mc.utils.Log;

public class AuthenticationTokenExchanger implements Authenticatable
{
    private static final String TAG = AuthenticationTokenExchanger.class.getSimpleName();
    private final TapkeyEndpointConfig endpointConfig;

    private final AsyncHttpRequestExecutor restExecutor;
    /**
     * Sent as the provider form field in each exchange.
     */
    private final String ipId;
    /**
     * Requested scope string, used for the first exchange and for every refresh.
     */
    private final String scopes;

    private Authenticatable inner;
    private AuthenticationHandler outerRefreshHandler;

    public AuthenticationTokenExchanger(TapkeyEndpointConfig endpointConfig,
                                        AsyncHttpRequestExecutor restExecutor,
                                        String ipId, String scopes)
    {
        this.endpointConfig = endpointConfig;
        this.restExecutor = restExecutor;
        this.ipId = ipId;
        this.scopes = scopes;
    }

    /**
     * Builds a form-encoded POST body such as
     * grant_type=G&scope=S&subject_token=T&provider=P&subject_token_type=jwt, with &client_id=C
     * appended only when the config has a client id, and sends it to the configured endpoint.
     * Returns a failed promise when the config has no native token exchange section.
     */
    private Promise<AuthData> exchangeTokenAsync(final AuthConfig config,
                                                 final AuthData authData,
                                                 final String scopes,
                                                 final CancellationToken ct)
    {

        if (config.getNativeTokenExchange() == null)
        {
            return Async.PromiseFromException(new RuntimeException(
                    "configuration for native token exchange not found"));
        }

        String bodyString =
                "grant_type=" + UriUtils.urlEncode(config.getNativeTokenExchange().getGrantType()) +
                        "&scope=" + UriUtils.urlEncode(scopes) +
                        "&subject_token=" + UriUtils.urlEncode(authData.getBearerToken()) +
                        "&provider=" + UriUtils.urlEncode(this.ipId) +
                        "&subject_token_type=jwt";

        if (config.getNativeTokenExchange().getClientId() != null)
        {
            bodyString += "&client_id=" +
                    UriUtils.urlEncode(
                            config.getNativeTokenExchange().getClientId());
        }

        // Java platforms must support UTF-8, so this catch only turns the checked exception into a
        // failed promise.
        final byte[] body;
        try
        {
            body = bodyString.getBytes("utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return Async.PromiseFromException(e);
        }

        return
            Async.firstAsync(() ->
            {
                final HttpRequest req = new HttpRequest.Builder()
                        .setUri(config.getNativeTokenExchange().getEndpoint())
                        .setBody(body)
                        .setMethod(HttpRequest.HttpMethod.POST)
                        .setAccept("application/json")
                        .build();
                return this.restExecutor.executeRequestAsync(req, ct);
            })
            .continueOnUi(httpResponse ->
            {
                final byte[] responseData = httpResponse.getData();
                String responseMessage = new String(responseData, StandardCharsets.UTF_8);

                // Any status other than 200, including other 2xx codes, counts as failure; the
                // response body goes into the exception message.
                if (httpResponse.getStatusCode() != 200)
                {
                    throw new RuntimeException("couldn't exchange authentication token: " +
                            responseMessage);
                }

                TokenExchangeResponse tokenExchangeResponse =
                        GsonUtils.fromJson(responseMessage, TokenExchangeResponse.class);

                // The token type must equal Bearer exactly, case included, and an access token
                // must be present.
                if (!"Bearer".equals(tokenExchangeResponse.token_type) ||
                        tokenExchangeResponse.access_token == null)
                {
                    throw new RuntimeException("couldn't exchange authentication token");
                }

                // Only the access token comes from the response; the incoming refresh data is
                // kept, so later refreshes still go through the upstream provider.
                return new AuthData(tokenExchangeResponse.access_token, authData.getRefreshData());
            });
    }

    /**
     * Fetches the auth config with a GET and no body; it is queried anew on every authentication
     * and every refresh.
     */
    private Promise<AuthConfig> queryAuthConfig(final CancellationToken ct)
    {
        final String uri = new UriFactory(this.endpointConfig).getAuthConfigUri();

        return new JSONRestHandler().executeRequest(
                this.restExecutor,
                uri,
                HttpRequest.HttpMethod.GET,
                null,
                AuthConfig.class,
                ct);
    }

    /**
     * Starts the config query and the upstream refresh together, then exchanges the fresh provider
     * token once both results are available.
     */
    private Promise<AuthData> refreshToken(String refreshData, CancellationToken cancellationToken)
    {
        return
                Async.whenBoth(
                        queryAuthConfig(cancellationToken),
                        this.outerRefreshHandler.refreshAuthenticationAsync(refreshData, cancellationToken)
                )
                .continueAsyncOnUi(tuple -> exchangeTokenAsync(
                        tuple.getValue1() /* auth config */,
                        tuple.getValue2() /* auth token and refresh token */,
                        this.scopes,
                        cancellationToken));
    }

    private Promise<Void> signOutInnerAsync(String refreshData, CancellationToken ct)
    {
        // Sign-out is passed straight to the upstream handler with the unchanged refresh data.
        return this.outerRefreshHandler.signOutAsync(refreshData, ct);
    }

    private void verifyInitialized()
    {
        if (this.inner == null)
        {
            throw new IllegalStateException("Instance not linked to a downstream Authenticatable.");
        }
    }
    /**
     * The downstream receives only the refresh data; the bearer token is replaced by null.
     */
    @Override
    public void addAuthData(String userId, AuthData authData)
    {
        // Pass on only the refresh data, without the bearer token.
        this.inner.addAuthData(userId, new AuthData(null, authData.getRefreshData()));
    }

    /**
     * Each catchOnUi logs the failing stage and rethrows, so the caller still receives the
     * original failure.
     */
    @Override
    public Promise<String> authenticateAsync(final AuthData authData,
                                             CancellationToken cancellationToken)
    {
        this.verifyInitialized();

        Log.d(TAG, "authenticateAsync");

        return
                Async.firstAsync(() ->
                        queryAuthConfig(cancellationToken).catchOnUi(e ->
                        {
                            Log.e(TAG, "Failed to query config", e);
                            throw e;
                        }))
                .continueAsyncOnUi(config ->
                {
                    Log.d(TAG, "Configuration queried");

                    return exchangeTokenAsync(config, authData, this.scopes, cancellationToken).catchOnUi(e ->
                    {
                        Log.e(TAG, "authenticateAsync: failed to exchange token", e);
                        throw e;
                    });
                })
                .continueAsyncOnUi(exchangedAuthData ->
                {
                    Log.d(TAG, "Token successful exchanged");

                    return this.inner.authenticateAsync(exchangedAuthData, cancellationToken).catchOnUi(e ->
                    {
                        Log.e(TAG, "authenticateAsync: failed to exchange data", e);
                        throw e;
                    });
                });
    }

    /**
     * May be called once; a second call or null throws. The handler registered on the downstream
     * turns its refresh and sign-out calls into refreshToken and signOutInnerAsync.
     */
    public AuthenticationTokenExchanger link(Authenticatable authenticatable)
    {
        if (this.inner != null)
        {
            throw new IllegalStateException();
        }

        if (authenticatable == null)
        {
            throw new IllegalArgumentException();
        }

        this.inner = authenticatable;

        // Register upward
        authenticatable.setAuthenticationHandler(new AuthenticationHandler()
        {
            @Override
            public Promise<AuthData> refreshAuthenticationAsync(String refreshData, CancellationToken cancellationToken)
            {
                return refreshToken(refreshData, cancellationToken);
            }

            @Override
            public Promise<Void> signOutAsync(String refreshData, CancellationToken cancellationToken)
            {
                return signOutInnerAsync(refreshData, cancellationToken);
            }
        });

        return this;
    }

    /**
     * Stores the upstream handler used by refreshToken and signOutInnerAsync; calling it again
     * replaces the previous one.
     */
    @Override
    public void setAuthenticationHandler(AuthenticationHandler authenticationHandler)
    {
        this.outerRefreshHandler = authenticationHandler;
    }
}
