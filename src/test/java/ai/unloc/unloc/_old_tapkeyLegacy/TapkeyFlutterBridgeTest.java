package ai.unloc.unloc._old_tapkeyLegacy;

import static ai.unloc.unloc.testing.DartSide.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ai.unloc.unloc.testing.DartSide;

import com.sun.net.httpserver.HttpServer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.FlutterView;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TapkeyFlutterBridgeTest {

    /**
     * Dart hands over its users' tokens; each user is signed on at the SDK's server (the setting
     * tk_serviceBaseProdUri points at this machine, port 8080) and the device's mobile registered.
     */
    @Test
    public void loginTapkeyUsersSignsEachUserOnAtTheServer() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] out = (path.endsWith("/UserInfo") ? "{\"id\":\"u1\"}" : path.endsWith("/Mobiles") ? "{\"id\":\"m1\"}" : "[]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            FlutterEngine engine = new FlutterEngine(app);
            new TapkeyFlutterBridge(new FlutterView(app, engine), app);
            DartSide dart = new DartSide(engine.getDartExecutor());

            DartSide.Reply reply = dart.call("ai.unloc.tapkey", "loginTapkeyUsers",
                    Map.of("key1", Map.of("tapkeyUserId", "u1", "accessToken", "tok")));
            assertTrue(reply.done);
            assertTrue(runUntil(() -> requests.size() >= 2, 5000));
            assertEquals("POST /api/v1/Auth/Auth/UserInfo Bearer tok", requests.get(0));
            assertEquals("PUT /api/v1/Users/u1/Mobiles Bearer tok", requests.get(1));

            assertEquals("INVALID_PARAMS", dart.call("ai.unloc.tapkey", "logoutTapkeyUsers", "u1").errorCode);
        } finally {
            server.stop(0);
        }
    }
}
