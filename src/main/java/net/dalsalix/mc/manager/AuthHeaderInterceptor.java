package net.dalsalix.mc.manager;

import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

/**
 * Passes each request to the authentication manager before returning it unchanged.
 *
 */
public final class AuthHeaderInterceptor implements HttpRequestInterceptor {

    /**
     * Shared single instance. The class holds no state.
     */
    public static final AuthHeaderInterceptor INSTANCE = new AuthHeaderInterceptor();

    private AuthHeaderInterceptor() {
    //private constructor to enforce singleton
    }

    @Override
public final HttpRequest intercept(HttpRequest httpRequest) {
    // Called only for its effect on the request. The same instance is returned, not a copy.
    AuthenticationManagerImpl$1.access$13100(httpRequest ) ;
    return httpRequest;
}

}
