package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.lang.reflect.Type;

import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;

/** Runs a RestHandler over the executor, authenticated (with token refresh) as the given user. */
public class UserRestHandlerImpl implements UserRestHandler {

    private final RestHandler restHandler;
    private final AsyncHttpRequestExecutor httpRequestExecutor;
    private final HttpAuthenticationProvider authenticationProvider;

    public UserRestHandlerImpl(RestHandler restHandler, AsyncHttpRequestExecutor httpRequestExecutor,
                               HttpAuthenticationProvider authenticationProvider) {
        this.restHandler = restHandler;
        this.httpRequestExecutor = httpRequestExecutor;
        this.authenticationProvider = authenticationProvider;
    }

    @Override
    public <TIn, TOut> Promise<TOut> executeRequest(String userId, String uri, HttpRequest.HttpMethod method, TIn body,
                                                    Type outputType, CancellationToken cancellationToken) {
        return restHandler.executeRequest(
                authenticationProvider.applyAuthenticationWithRefresh(httpRequestExecutor, userId),
                uri, method, body, outputType, cancellationToken);
    }

    @Override
    public <TIn, TOut> Promise<TOut> executeRequest(String userId, String uri, HttpRequest.HttpMethod method, TIn body,
                                                    Class<TOut> outputType, CancellationToken cancellationToken) {
        return executeRequest(userId, uri, method, body, (Type) outputType, cancellationToken);
    }
}
