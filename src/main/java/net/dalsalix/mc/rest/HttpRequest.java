package net.dalsalix.mc.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An HTTP request: method, URI, headers and body. Built with its Builder; never changed after. */
public class HttpRequest {

    public enum HttpMethod {
        GET,
        POST,
        PUT,
        PATCH,
        DELETE
    }

    private final String uri;
    private final HttpMethod method;
    private final List<HttpHeader> httpHeaders;
    private final byte[] body;

    private HttpRequest(String uri, HttpMethod method, List<HttpHeader> httpHeaders, byte[] body) {
        this.uri = uri;
        this.method = method;
        this.httpHeaders = Collections.unmodifiableList(httpHeaders);
        this.body = body;
    }

    public String getUri() {
        return uri;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public List<HttpHeader> getHttpHeaders() {
        return httpHeaders;
    }

    public byte[] getBody() {
        return body;
    }

    public static class Builder {

        private String uri;
        private HttpMethod method = HttpMethod.GET;
        private final List<HttpHeader> headers = new ArrayList<>();
        private byte[] body;

        /** A builder holding everything the request has, to change before building anew. */
        public static Builder fromRequest(HttpRequest request) {
            Builder builder = new Builder()
                    .setUri(request.uri)
                    .setMethod(request.method)
                    .setBody(request.body);
            builder.headers.addAll(request.httpHeaders);
            return builder;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public Builder setAccept(String accept) {
            return setHeader("Accept", accept);
        }

        public Builder setAcceptCharset(String acceptCharset) {
            return setHeader("Accept-Charset", acceptCharset);
        }

        public Builder setContentType(String contentType) {
            return setHeader("Content-Type", contentType);
        }

        public Builder addHeaders(List<HttpHeader> headers) {
            this.headers.addAll(headers);
            return this;
        }

        private Builder setHeader(String name, String value) {
            headers.removeIf(h -> h.getName().equalsIgnoreCase(name));
            headers.add(new HttpHeader(name, value));
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(uri, method, new ArrayList<>(headers), body);
        }
    }
}
