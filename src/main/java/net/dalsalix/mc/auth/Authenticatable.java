package net.dalsalix.mc.auth;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.auth.AuthData;

/** Something users authenticate against; it refreshes their tokens through its AuthenticationHandler. */
public interface Authenticatable {

    void addAuthData(String userId, AuthData authData);

    /** Resolves with the id of the user the auth data belongs to. */
    Promise<String> authenticateAsync(AuthData authData, CancellationToken cancellationToken);

    void setAuthenticationHandler(AuthenticationHandler authenticationHandler);
}
