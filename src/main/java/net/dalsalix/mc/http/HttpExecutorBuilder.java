/*
 * Builds the HTTP request executor and the WebSocket factory from one shared SSL context and
 * Android context. Both carry the same default-header interceptor, built from the platform, OS
 * version, package name and a numeric version-code resource. Call setSslContext before either
 * build method, because each build reads the field at that moment.
 */
package net.dalsalix.mc.http;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import javax.net.ssl.SSLContext;

import net.dalsalix.mc.common.R;
import net.dalsalix.mc.relay.AndroidWebSocketFactory;
import net.dalsalix.mc.relay.WebSocketFactory;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpRequestInterceptor;
import net.dalsalix.mc.rest.HttpUtils;
import net.dalsalix.mc.rest.LoggingHttpRequestExecutor;

public class HttpExecutorBuilder
{
    /**
     * Stays null until setSslContext is called, and is then handed as-is to both the executor and
     * the WebSocket factory.
     */
    private SSLContext sslContext;
    private Context context;

    public HttpExecutorBuilder(Context context)
    {
        this.context = context;
    }

    @NonNull
    private HttpRequestInterceptor buildDefaultHeadersRequestInterceptor(Context context) {
        // The OS value joins the release string and SDK level with a comma and space;
        // Integer.parseInt throws NumberFormatException if the version-code resource is not an
        // integer.
        return HttpUtils.buildDefaultHeadersRequestInterceptor(
                "Android",
                Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT,
                context.getPackageName(),
                Integer.parseInt(context.getString(R.string.tk_version_code)),
                "native");
    }

    /**
     * Each call builds a fresh chain, so executors built before a later setSslContext keep the
     * earlier context.
     */
    public AsyncHttpRequestExecutor buildHttpRequestExecutor()
    {
        HttpRequestInterceptor httpRequestInterceptor = buildDefaultHeadersRequestInterceptor(context);
        HttpRequestExecutorImpl httpRequestExecutor = new HttpRequestExecutorImpl(sslContext);
        // The plain executor is wrapped by the logging executor, then by the async executor, with
        // the header interceptor added on the outermost layer.
        return new AsyncHttpRequestExecutorImpl(new LoggingHttpRequestExecutor(httpRequestExecutor)).withInterceptor(httpRequestInterceptor);
    }

    public WebSocketFactory buildWebSocketFactory()
    {
        AndroidWebSocketFactory webSocketFactory = new AndroidWebSocketFactory(sslContext);
        HttpRequestInterceptor httpRequestInterceptor = buildDefaultHeadersRequestInterceptor(context);
        return webSocketFactory.withInterceptor(httpRequestInterceptor);
    }

    public HttpExecutorBuilder setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }
}
