package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

public interface AsyncHttpRequestExecutor {

    Promise<HttpResponse> executeRequestAsync(HttpRequest request, CancellationToken cancellationToken);

    /** This executor with the interceptor applied to every request first. */
    AsyncHttpRequestExecutor withInterceptor(HttpRequestInterceptor interceptor);
}
