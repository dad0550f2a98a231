package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/** Runs a blocking HttpRequestExecutor on Async's worker threads. */
public class AsyncHttpRequestExecutorImpl implements AsyncHttpRequestExecutor {

    private final HttpRequestExecutor executor;

    public AsyncHttpRequestExecutorImpl(HttpRequestExecutor executor) {
        this.executor = executor;
    }

    @Override
    public Promise<HttpResponse> executeRequestAsync(HttpRequest request, CancellationToken cancellationToken) {
        return Async.executeAsync(() -> executor.executeRequest(request)).cancelable(cancellationToken, true);
    }

    @Override
    public AsyncHttpRequestExecutor withInterceptor(HttpRequestInterceptor interceptor) {
        return HttpUtils.applyRequestInterceptor(this, interceptor);
    }
}
