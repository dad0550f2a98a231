package net.dalsalix.mc.relay;

import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;

public interface WebSocketFactory {

    /** A socket for the request's URI and headers; timeout (ms, null: none) applies once connected. */
    WebSocket create(HttpRequest request, WebSocket.Listener listener, Integer timeout);

    WebSocketFactory withInterceptor(HttpRequestInterceptor interceptor);
}
