package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/** Signs users on (resolving with the user id) and off. */
public interface LogonManager {

    Promise<String> logonAsync(String authorizationCode, CancellationToken ct);

    Promise<Void> logoutAsync(String userId, CancellationToken ct);

    void updateAccessToken(String userId, String accessToken);
}
