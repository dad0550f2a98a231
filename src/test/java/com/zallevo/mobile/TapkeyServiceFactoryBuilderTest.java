package com.zallevo.mobile;

import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.zallevo.mobile.manager.UserManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dalsalix.mc.dao.AndroidDataContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TapkeyServiceFactoryBuilderTest {

    /** The SDK as the legacy bridge builds it: sign-on registers this device's mobile for the user; sign-off removes it, the user and the token. */
    @Test
    public void logInRegistersTheMobileAndLogOutRemovesEverything() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] out = (path.endsWith("/UserInfo") ? "{\"id\":\"u1\"}" : path.endsWith("/Mobiles") ? "{\"id\":\"m1\"}" : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(out.length > 0 ? 200 : 204, out.length > 0 ? out.length : -1);
            if (out.length > 0) exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            // Built as the legacy bridge builds the SDK, with the server setting pointing here.
            Application app = RuntimeEnvironment.getApplication();
            TapkeyServiceFactory factory = new TapkeyServiceFactoryBuilder(app)
                    .setConfig(new TapkeyEnvironmentConfigBuilder(app).setBaseUri("http://127.0.0.1:" + server.getAddress().getPort() + "/").setTenantId(null).build())
                    .build();
            UserManager userManager = factory.getUserManager();

            assertEquals("u1", await(userManager.logInAsync("tok", null)));
            assertEquals(List.of("u1"), userManager.getUsers());
            assertEquals("PUT /api/v1/Users/u1/Mobiles Bearer tok", requests.get(1));

            await(userManager.logOutAsync("u1", null));
            assertEquals(List.of(), userManager.getUsers());
            assertEquals("DELETE /api/v1/Users/u1/Mobiles/m1 Bearer tok", requests.get(2));
            assertNull(new AndroidDataContext(app).getAuthDataDao().get("", "u1"));
        } finally {
            server.stop(0);
        }
    }
}
