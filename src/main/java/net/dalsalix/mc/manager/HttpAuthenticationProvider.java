package net.dalsalix.mc.manager;

import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

/** Authenticates requests as a signed-in user. */
public interface HttpAuthenticationProvider {

    /** An executor that sends the user's token and, on 401, refreshes it and tries again. */
    AsyncHttpRequestExecutor applyAuthenticationWithRefresh(AsyncHttpRequestExecutor httpExecutor, String userId);

    HttpRequestInterceptor getAuthenticationInterceptor(String userId);
}
