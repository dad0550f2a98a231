/*
 * Adds bearer authentication to HTTP requests: applyBearerAuthentication wraps an executor with
 * the interceptor getBearerAuthenticationInterceptor builds, which sends an "Authorization:
 * Bearer" header after checking the token's format.
 */
package net.dalsalix.mc;

import java.util.Arrays;
import java.util.regex.Pattern;

import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.HttpHeader;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;

public class HttpAuthUtils {
    /**
     * Letters, digits and - _ . ~ + / followed only by trailing '=': "ab.c_d==" matches, while "a
     * b" and "a=b" fail.
     */
    private static final Pattern BearerTokenPattern = Pattern.compile("^[a-zA-Z0-9\\-_.~+/]+=*$");

    public static AsyncHttpRequestExecutor applyBearerAuthentication(
            AsyncHttpRequestExecutor executor, String bearerToken) {
        // A null token returns the executor unchanged.
        if (bearerToken == null) {
            return executor;
        }

        return executor.withInterceptor(
                HttpAuthUtils.getBearerAuthenticationInterceptor(bearerToken));
    }

    public static HttpRequestInterceptor getBearerAuthenticationInterceptor(
            String bearerToken) {
        // Unlike applyBearerAuthentication, null here yields the shared
        // HttpAuthInterceptor.INSTANCE.
        if (bearerToken == null) {
            return HttpAuthInterceptor.INSTANCE;
        } else if (!BearerTokenPattern.matcher(bearerToken).matches()) {
            throw new IllegalArgumentException("invalid bearer token pattern");
        }

        return HttpUtils.buildRequestInterceptorFromHeaders(Arrays.asList(
                new HttpHeader("Authorization", "Bearer " + bearerToken)));
    }

    /**
     * What HttpAuthInterceptor applies when there is no bearer token: the request carries no
     * credentials, so it goes out as it is.
     */
    static void applyAuth(HttpRequest httpRequest) {
    }
}
