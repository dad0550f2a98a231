package net.dalsalix.mc.rest;

/** Looks at or replaces each request before it is sent. */
public interface HttpRequestInterceptor {

    HttpRequest intercept(HttpRequest request);
}
