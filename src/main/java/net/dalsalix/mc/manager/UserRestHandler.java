package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.lang.reflect.Type;

import net.dalsalix.mc.rest.HttpRequest;

/** Sends REST requests as a signed-in user and parses the answer into outputType. */
public interface UserRestHandler {

    <TIn, TOut> Promise<TOut> executeRequest(String userId, String uri, HttpRequest.HttpMethod method, TIn body,
                                             Type outputType, CancellationToken cancellationToken);

    /** As above, with the answer's class, which gives the promise its type. */
    <TIn, TOut> Promise<TOut> executeRequest(String userId, String uri, HttpRequest.HttpMethod method, TIn body,
                                             Class<TOut> outputType, CancellationToken cancellationToken);
}
