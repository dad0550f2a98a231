/*
 * Lets several identity providers share one downstream Authenticatable by tagging each provider's
 * refresh data with that provider's id. forIpId returns a per-provider view that wraps outgoing
 * refresh data into a JSON envelope of version, id and inner data; link registers the registry as
 * the downstream's handler, so refresh and sign-out requests come back here, are unwrapped and
 * routed by id to the handler that view registered. link must run before forIpId, and a view must
 * receive setAuthenticationHandler before its auth data can be wrapped.
 */
package net.dalsalix.mc.auth;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.LinkedHashMap;
import java.util.Map;

import net.dalsalix.mc.model.AuthenticationHandlerRegistryRefreshData;
import net.dalsalix.mc.model.auth.AuthData;
import net.dalsalix.mc.rest.GsonUtils;

public class AuthenticationHandlerRegistry
{
    /**
     * Version written into every new envelope; unwrap also accepts 0.
     */
    private static final int VERSION = 1;

    private Authenticatable inner;
    /**
     * Maps provider id to its handler; a second setAuthenticationHandler for the same id replaces
     * the first.
     */
    private final Map<String, AuthenticationHandler> innerHandlers = new LinkedHashMap<>();

    /**
     * Unwraps the envelope, picks the handler by its id, asks it to refresh with the inner data,
     * and wraps the result again with the same id so the next refresh routes to the same provider.
     * An id with no handler yields a failed promise.
     */
    private Promise<AuthData> refreshAuthenticationAsync(String wrappedRefreshData, CancellationToken ct)
    {
        return
                Async.first(() -> unwrap(wrappedRefreshData))
                     .continueAsyncOnUi(unwrapped ->
                     {
                         AuthenticationHandler provider = this.innerHandlers.get(unwrapped.getKey());
                         if (provider == null)
                         {
                             return Async.PromiseFromException(
                                     new RuntimeException("Identity provider unknown: "
                                             + unwrapped.getKey()));
                         }

                         return
                                 Async.firstAsync(() -> provider.refreshAuthenticationAsync(unwrapped.getData(), ct))
                                      .continueOnUi(authData -> wrap(unwrapped.getKey(), authData));
                     });
    }

    /**
     * Same routing as refresh, but the handler's sign-out result is passed through as is, since
     * there is no new data to wrap.
     */
    private Promise<Void> signOutAsync(String wrappedRefreshData, CancellationToken ct)
    {
        return
                Async.first(() -> unwrap(wrappedRefreshData))
                        .continueAsyncOnUi(unwrapped ->
                        {
                            AuthenticationHandler provider = this.innerHandlers.get(unwrapped.getKey());
                            if (provider == null)
                            {
                                return Async.PromiseFromException(
                                        new RuntimeException("Identity provider unknown: "
                                                + unwrapped.getKey()));
                            }

                            return Async.firstAsync(() -> provider.signOutAsync(unwrapped.getData(), ct));
                        });
    }

    /**
     * Throws IllegalArgumentException when the JSON parses to null and
     * UnsupportedOperationException for any version other than 0 or 1.
     */
    private static AuthenticationHandlerRegistryRefreshData unwrap(String json)
    {
        AuthenticationHandlerRegistryRefreshData unwrapped =
                GsonUtils.fromJson(json, AuthenticationHandlerRegistryRefreshData.class);

        if (unwrapped == null)
        {
            throw new IllegalArgumentException("Failed to unwrap AuthenticationHandlerRegistryRefreshData");
        }

        switch (unwrapped.getVersion())
        {
            case 0:
                break;
            case 1:
                break;
            default:
                throw new UnsupportedOperationException("unknown version");
        }

        return unwrapped;
    }

    private void verifyInitialized()
    {
        if (this.inner == null)
        {
            throw new IllegalStateException("Instance not linked to a downstream Authenticatable.");
        }
    }

    private static String wrap(final String id, final String inner)
    {
        return GsonUtils.toJson(new AuthenticationHandlerRegistryRefreshData(VERSION, id, inner));
    }

    /**
     * Only the refresh data is wrapped; the bearer token passes through unchanged. An id without a
     * registered handler throws IllegalArgumentException, so setAuthenticationHandler on the view
     * must come first.
     */
    private AuthData wrap(final String id, final AuthData inner)
    {
        if (!this.innerHandlers.containsKey(id))
        {
            throw new IllegalArgumentException();
        }

        return new AuthData(inner.getBearerToken(), wrap(id, inner.getRefreshData()));
    }

    /**
     * Checks linking now, not on each later call; the returned view forwards to the downstream
     * with this id's wrapping applied.
     */
    public Authenticatable forIpId(final String id)
    {
        this.verifyInitialized();

        return new Authenticatable()
        {
            @Override
            public void addAuthData(String userId, AuthData authData)
            {
                AuthenticationHandlerRegistry.this.inner.addAuthData(userId, wrap(id, authData));
            }

            @Override
            public Promise<String> authenticateAsync(AuthData authData, CancellationToken cancellationToken)
            {
                return AuthenticationHandlerRegistry.this.inner.authenticateAsync(wrap(id, authData), cancellationToken);
            }

            @Override
            public void setAuthenticationHandler(AuthenticationHandler authenticationHandler)
            {
                AuthenticationHandlerRegistry.this.innerHandlers.put(id, authenticationHandler);
            }
        };
    }

    /**
     * May be called once; a second call or a null argument throws before any state changes.
     */
    public AuthenticationHandlerRegistry link(Authenticatable authenticatable)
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
                return AuthenticationHandlerRegistry.this.refreshAuthenticationAsync(refreshData, cancellationToken);
            }

            @Override
            public Promise<Void> signOutAsync(String refreshData, CancellationToken cancellationToken)
            {
                return AuthenticationHandlerRegistry.this.signOutAsync(refreshData, cancellationToken);
            }
        });

        return this;
    }
}
