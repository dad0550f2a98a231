package net.dalsalix.mc.auth;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.model.auth.AuthData;

/** Refreshes a user's authentication from its refresh data, and signs the user out. */
public interface AuthenticationHandler {

    Promise<AuthData> refreshAuthenticationAsync(String refreshData, CancellationToken cancellationToken);

    Promise<Void> signOutAsync(String refreshData, CancellationToken cancellationToken);
}
