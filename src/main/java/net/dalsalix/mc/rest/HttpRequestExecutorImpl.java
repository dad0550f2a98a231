package net.dalsalix.mc.rest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.dalsalix.mc.utils.StreamUtils;

/** Sends requests with HttpURLConnection; an SSL context, when set, serves HTTPS requests. */
public class HttpRequestExecutorImpl implements HttpRequestExecutor {

    private final SSLContext sslContext;

    public HttpRequestExecutorImpl(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public HttpResponse executeRequest(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri()).openConnection();
        try {
            if (sslContext != null && connection instanceof HttpsURLConnection)
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setRequestMethod(request.getMethod().name());
            for (HttpHeader header : request.getHttpHeaders())
                connection.addRequestProperty(header.getName(), header.getValue());
            if (request.getBody() != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getBody());
                }
            }
            final int statusCode = connection.getResponseCode();
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final byte[] data = in == null ? null : StreamUtils.readToEnd(in);
            return new HttpResponse() {
                @Override
                public int getStatusCode() {
                    return statusCode;
                }

                @Override
                public byte[] getData() {
                    return data;
                }
            };
        } finally {
            connection.disconnect();
        }
    }
}
