package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.lang.reflect.Type;

/**
 * Sends a request with a body and reads its answer as the output type. A status of 300 or above
 * fails with a TkException whose code is the server's, or Unauthorized (401) or ServerError.
 */
public interface RestHandler {

    String Unauthorized = "RestHandler.Unauthorized";
    String ServerError = "RestHandler.ServerError";

    <TIn, TOut> Promise<TOut> executeRequest(AsyncHttpRequestExecutor requestExecutor, String uri,
                                             HttpRequest.HttpMethod method, TIn body, Type outputType,
                                             CancellationToken ct);
}
