/*
 * Helpers that decorate websocket factories and HTTP executors with request interceptors, and that
 * build interceptors which add headers. Each decorator rewrites the request before delegating, and
 * its withInterceptor wraps the decorator again, so an interceptor added later runs before earlier
 * ones. The default interceptor adds a one-line JSON client description and an Accept-Language
 * header taken from the default locale.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func1;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.relay.WebSocket;
import net.dalsalix.mc.relay.WebSocketFactory;

public class HttpUtils {

    private static final String CLIENT_INFO_HEADER_NAME = "x-tapkey-client";

    public static WebSocketFactory applyRequestInterceptor(WebSocketFactory factory, HttpRequestInterceptor requestInterceptor) {
        // A null interceptor returns the factory itself, so withInterceptor(null) adds no layer.
        if (requestInterceptor == null) {
            return factory;
        }

        return new WebSocketFactory() {
            @Override
            public WebSocket create(HttpRequest request, WebSocket.Listener listener, Integer proxyPort) {
                // Reassigning the parameter affects only this call, and the wrapped factory
                // receives the interceptor's result.
                request = requestInterceptor.intercept(request);
                return factory.create(request, listener, proxyPort);
            }

            @Override
            public WebSocketFactory withInterceptor(HttpRequestInterceptor httpRequestInterceptor) {
                return HttpUtils.applyRequestInterceptor(this, httpRequestInterceptor);
            }
        };
    }

    public static AsyncHttpRequestExecutor applyRequestInterceptor(AsyncHttpRequestExecutor executor, HttpRequestInterceptor requestInterceptor) {
        if (requestInterceptor == null) {
            return executor;
        }

        // Same layering as the factory decorator, applied to HTTP executors.
        return new AsyncHttpRequestExecutor() {
            @Override
            public Promise<HttpResponse> executeRequestAsync(HttpRequest request, CancellationToken ct) {
                request = requestInterceptor.intercept(request);
                return executor.executeRequestAsync(request, ct);
            }

            @Override
            public AsyncHttpRequestExecutor withInterceptor(HttpRequestInterceptor httpRequestInterceptor) {
                return HttpUtils.applyRequestInterceptor(this, httpRequestInterceptor);
            }
        };
    }

    public static HttpRequestInterceptor buildDefaultHeadersRequestInterceptor(String sdkVersion, String appId, String appName, int appVersionCode, String deviceDescription) {

        String clientInfo = GsonUtils.toJson(new ClientInfo(sdkVersion, appId, appName, appVersionCode, deviceDescription));
        // Removing newline, carriage return and tab characters keeps the JSON on one line, since a
        // header value cannot span lines.
        clientInfo = clientInfo.replaceAll("\\n", "");
        clientInfo = clientInfo.replaceAll("\\r", "");
        clientInfo = clientInfo.replaceAll("\\t", "");

        return buildRequestInterceptorFromHeaders(Arrays.asList(new HttpHeader(CLIENT_INFO_HEADER_NAME, clientInfo), new HttpHeader("Accept-Language", buildLocaleStr(Locale.getDefault()))));
    }

    private static String buildLocaleStr(Locale locale) {
        if (locale == null) {
            return null;
        }

        String lang = locale.getLanguage();
        String country = locale.getCountry();

        // For example, en_US gives "en-US" and plain en gives "en". getCountry returns an empty
        // string, not null, when there is no country.
        return country == null || "".equals(locale.getCountry()) ? lang : lang + "-" + country;
    }

    public static HttpRequestInterceptor buildRequestInterceptorFromHeaders(Func1<HttpRequest, List<HttpHeader>, RuntimeException> headersFunc) {
        if (headersFunc == null) {
            // A null function is rejected when the interceptor is built, not on first use.
            throw new IllegalArgumentException();
        }

        return (request) -> {
            List<HttpHeader> headers = headersFunc.invoke(request);
            // A null header list leaves the request untouched. Otherwise, a builder seeded from
            // the request adds the headers and builds a new request.
            if (headers == null) {
                return request;
            }
            HttpRequest.Builder builder = HttpRequest.Builder.fromRequest(request);
            builder.addHeaders(headers);
            return builder.build();
        };
    }

    public static HttpRequestInterceptor buildRequestInterceptorFromHeaders(List<HttpHeader> headers) {
        // The same list is returned for every request.
        return buildRequestInterceptorFromHeaders(r -> headers);
    }
}
