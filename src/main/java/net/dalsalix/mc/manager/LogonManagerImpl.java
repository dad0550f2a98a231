/*
 * Logs a user on by authenticating an authorization code, registering the returned user and
 * resolving to the registered user's id. If registration fails, that user's auth token is removed
 * and the error is rethrown. Logout asks the user manager to log off, removes the token whatever
 * the outcome, and swallows errors.
 */
package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.utils.Log;

public class LogonManagerImpl implements LogonManager {

    static final String TAG = LogonManager.class.getSimpleName();

    private final InternalUserManager userManager;
    private final AuthenticationManager authenticationManager;

    public LogonManagerImpl(AuthenticationManager authenticationManager,
                            InternalUserManager userManager) {
        this.authenticationManager = authenticationManager;
        this.userManager = userManager;
    }

    @Override
    public Promise<String> logonAsync(String authorizationCode, CancellationToken ct) {
        Log.d(TAG, "logonAsync");
        return Async.firstAsync(() ->
        {
            Log.d(TAG, "start authentication");
            return authenticationManager.authenticateAsync(authorizationCode, ct);
        }).continueAsyncOnUi((user) ->
                Async.firstAsync(() ->
                {
                    Log.d(TAG, "Authentication was successful. Register user");
                    return userManager.registerUserAsync(user, ct);
                }).continueOnUi((registeredUser) -> {
                    Log.d(TAG, "User with id "  + user.getId() + " was registered!");
                    return registeredUser.getId();
                }).catchOnUi((e) -> {
                    Log.e(TAG, "logonAsync failed ", e);
                    authenticationManager.removeAuthToken(user.getId());
                    throw rethrow(e);
                })
        ).continueOnUi((userId) -> {
            Log.d(TAG, "logonAsync completed");
            return userId;
        });
    }

    @Override
    public Promise<Void> logoutAsync(String userId, CancellationToken ct) {
        // The token is removed whether logOff succeeds or fails. Any error, including one from
        // that removal, is logged and turned into a null result, so the returned promise does not
        // fail.
        return Async.firstAsync(() -> userManager.logOff(userId, ct))
                .finallyOnUi(() -> authenticationManager.removeAuthToken(userId))
                .catchOnUi(e -> {
                    Log.w(TAG, "An error was encountered during the logout procedure.", e);
                    // swallow exception
                    return null;
                })
                .asVoid();
    }

    @Override
    public void updateAccessToken(String userId, String accessToken) {
        authenticationManager.updateAccessToken(userId, accessToken);
    }

    // Rethrows a checked exception from a callback that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts a checked
        // exception. The RuntimeException return type lets callers write throw rethrow(e), though
        // this line always throws.
        throw (T) thrown;
    }
}
