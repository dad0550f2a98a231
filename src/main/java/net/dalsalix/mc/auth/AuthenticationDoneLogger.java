/*
 * Singleton continuation step that logs through LogonStoreAdapter that authentication finished and
 * passes the user id on unchanged.
 */
package net.dalsalix.mc.auth;

import com.zallevo.mobile.utils.Func1;

public final class AuthenticationDoneLogger
        implements Func1<String, String, RuntimeException> {
    public static final AuthenticationDoneLogger INSTANCE = new AuthenticationDoneLogger();

    private AuthenticationDoneLogger() {
    }

    public final String invoke(String value) {
        return LogonStoreAdapter.logAuthenticationDone(value);
    }
}
