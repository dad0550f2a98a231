package net.dalsalix.mc.rest;

import java.io.IOException;

import net.dalsalix.mc.utils.Log;

/** Logs each request with its status and time taken, or its failure. */
public class LoggingHttpRequestExecutor implements HttpRequestExecutor {

    private static final String TAG = "HttpRequest";

    private final HttpRequestExecutor inner;

    public LoggingHttpRequestExecutor(HttpRequestExecutor inner) {
        this.inner = inner;
    }

    @Override
    public HttpResponse executeRequest(HttpRequest request) throws IOException {
        long start = System.currentTimeMillis();
        try {
            HttpResponse response = inner.executeRequest(request);
            Log.d(TAG, request.getMethod() + " " + request.getUri() + " -> " + response.getStatusCode()
                    + " (" + (System.currentTimeMillis() - start) + " ms)");
            return response;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, request.getMethod() + " " + request.getUri() + " failed", e);
            throw e;
        }
    }
}
