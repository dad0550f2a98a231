package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.util.List;

import net.dalsalix.mc.manager.HttpAuthenticationProvider;

/** The host's view of the signed-in users. */
public interface UserManager {

    /** Signs a user on with an access token; resolves with the user's id. */
    Promise<String> logInAsync(String accessToken, CancellationToken cancellationToken);

    Promise<Void> logOutAsync(String userId, CancellationToken cancellationToken);

    /** The ids of the signed-in users. */
    List<String> getUsers();

    void updateAccessToken(String userId, String accessToken);

    HttpAuthenticationProvider getHttpAuthenticationProvider();
}
