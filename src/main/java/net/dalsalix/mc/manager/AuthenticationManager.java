package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.InternalUser;

/** Keeps the users' access tokens and authenticates requests with them. */
public interface AuthenticationManager {

    Promise<InternalUser> authenticateAsync(String accessToken, CancellationToken token);

    HttpAuthenticationProvider getHttpAuthenticationProvider();

    boolean removeAuthToken(String userId);

    void updateAccessToken(String userId, String accessToken);
}
