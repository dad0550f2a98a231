/*
 * Error step for a token refresh that never returns a value. With no stored auth data it logs and
 * fails with a TkException carrying the TokenRefreshFailed code, which
 * LogonStoreAdapter.refreshAuthenticationAsync watches for; otherwise it rethrows the original
 * error unchanged.
 */
package net.dalsalix.mc.auth;

import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.utils.Func1;

import net.dalsalix.mc.model.auth.AuthData;
import net.dalsalix.mc.utils.Log;

public final class RefreshErrorHandler
        implements Func1<AsyncException, AuthData, RuntimeException> {
    @Override
    public final AuthData invoke(final AsyncException tkError) {
        if (this.authData == null) {
            Log.e(LogonStoreAdapter.TAG, "Couldn't refresh authentication, probably because no refresh data was present.", tkError);
            throw new TkException("AuthenticationErrorCodes.TokenRefreshFailed");
        } else {
            // rethrow
            throw LogonStoreAdapter.sneakyThrow(tkError);
        }
    }

    public RefreshErrorHandler(final AuthData authData) {
        super();
        this.authData = authData;
    }

    public final AuthData authData;
}
