package net.dalsalix.mc.http;

import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpExecutorBuilderTest {

    /** Every request carries the client info (version code from the SDK's resources) and the locale. */
    @Test
    public void requestsCarryTheDefaultHeaders() throws Exception {
        Locale.setDefault(new Locale("de", "AT"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] out = (exchange.getRequestHeaders().getFirst("Accept-Language") + "\n"
                    + exchange.getRequestHeaders().getFirst("x-tapkey-client")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            HttpRequest request = new HttpRequest.Builder()
                    .setUri("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1").build();
            HttpResponse response = (HttpResponse) await(new HttpExecutorBuilder(RuntimeEnvironment.getApplication())
                    .buildHttpRequestExecutor().executeRequestAsync(request, null));
            String[] lines = new String(response.getData(), StandardCharsets.UTF_8).split("\n");
            assertEquals("de-AT", lines[0]);
            JsonObject clientInfo = JsonParser.parseString(lines[1]).getAsJsonObject();
            assertEquals(1, clientInfo.get("appVersionCode").getAsInt());
            assertTrue(clientInfo.get("appName").getAsString().startsWith("ai.unloc"));
        } finally {
            server.stop(0);
            Locale.setDefault(Locale.US);
        }
    }
}
