package com.zallevo.mobile.auth;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/** Handed in by the host: gets a user a new access token when the server refuses the old one. */
public interface TokenRefreshHandler {

    /** Resolves with the new access token, or null if there is none. */
    Promise<String> refreshAuthenticationAsync(String userId, CancellationToken cancellationToken);

    /** The token could not be refreshed; the user's stored authentication is gone. */
    void onRefreshFailed(String userId);
}
