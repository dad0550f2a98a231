/*
 * Passes each intercepted request to HttpAuthUtils.applyAuth and returns that same request object,
 * so the request chain continues with the original instance.
 */
package net.dalsalix.mc;

import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

public final class HttpAuthInterceptor implements HttpRequestInterceptor
{
    private HttpAuthInterceptor()
    {
    }

    public static final HttpAuthInterceptor INSTANCE = new HttpAuthInterceptor();

    @Override
    public final HttpRequest intercept(HttpRequest httpRequest)
    {
        HttpAuthUtils.applyAuth(httpRequest);
        return httpRequest;
    }
}
