package net.dalsalix.mc.rest;

import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.error.TkException;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestTest {

    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void urisCarryEncodedSegmentsAndTenant() {
        UriFactory uris = new UriFactory("http://127.0.0.1:1/", "t1");
        assertEquals("http://127.0.0.1:1/api/v1/Mobiles/m%2F1/Notifications?t=t1", uris.getGetNotificationsUri("m/1"));
    }

    /** Serves: /ok echoes the header the interceptor set; /denied answers 401; /bad a server error descriptor. */
    @Test
    public void jsonRequestsAndErrorStatuses() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.equals("/ok") ? 200 : path.equals("/denied") ? 401 : 400;
            String body = status == 200 ? "{\"echo\":\"" + exchange.getRequestHeaders().getFirst("x-test") + "\"}"
                    : status == 400 ? "{\"errorCode\":\"KeyExpired\"}" : "no";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        AsyncHttpRequestExecutor executor = new AsyncHttpRequestExecutorImpl(new LoggingHttpRequestExecutor(new HttpRequestExecutorImpl(null)))
                .withInterceptor(HttpUtils.buildRequestInterceptorFromHeaders(Arrays.asList(new HttpHeader("x-test", "v"))));
        JSONRestHandler rest = new JSONRestHandler();

        Map<?, ?> ok = (Map<?, ?>) await(rest.executeRequest(executor, base + "/ok", HttpRequest.HttpMethod.POST, Map.of("a", 1), Map.class, CancellationTokens.None));
        assertEquals("v", ok.get("echo"));
        Object denied = await(rest.executeRequest(executor, base + "/denied", HttpRequest.HttpMethod.GET, null, Map.class, CancellationTokens.None));
        assertEquals(RestHandler.Unauthorized, ((TkException) denied).getErrorCode());
        Object bad = await(rest.executeRequest(executor, base + "/bad", HttpRequest.HttpMethod.GET, null, Map.class, CancellationTokens.None));
        assertEquals("KeyExpired", ((TkException) bad).getErrorCode());
    }
}
