package net.dalsalix.mc.rest;

import java.io.IOException;

/** Sends a request and waits for its response, on the calling thread. */
public interface HttpRequestExecutor {

    HttpResponse executeRequest(HttpRequest request) throws IOException;
}
