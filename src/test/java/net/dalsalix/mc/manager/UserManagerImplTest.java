package net.dalsalix.mc.manager;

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
import net.dalsalix.mc.rest.AsyncHttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpRequestExecutorImpl;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.UriFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserManagerImplTest {

    /** Sign-on registers this device's mobile for the user; sign-off removes it, the user and the token. */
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
            // Wired as TapkeyServiceFactoryBuilder wires it.
            Application app = RuntimeEnvironment.getApplication();
            AndroidDataContext data = new AndroidDataContext(app);
            data.init(null);
            UriFactory uris = new UriFactory("http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
            AsyncHttpRequestExecutorImpl executor = new AsyncHttpRequestExecutorImpl(new HttpRequestExecutorImpl(null));
            AuthenticationManagerImpl auth = new AuthenticationManagerImpl(uris, data.getAuthDataDao(), executor, new JSONRestHandler(), null);
            InternalUserManagerImpl users = new InternalUserManagerImpl(data.getUserDao(), uris,
                    new UserRestHandlerImpl(new JSONRestHandler(), executor, auth.getHttpAuthenticationProvider()), null, new DeviceManagerImpl(app));
            UserManager userManager = new UserManagerImpl(users, new LogonManagerImpl(auth, users), auth);

            assertEquals("u1", await(userManager.logInAsync("tok", null)));
            assertEquals(List.of("u1"), userManager.getUsers());
            assertEquals("m1", users.getUserById("u1").getMobileId());
            assertEquals("PUT /api/v1/Users/u1/Mobiles Bearer tok", requests.get(1));

            await(userManager.logOutAsync("u1", null));
            assertEquals(List.of(), userManager.getUsers());
            assertEquals("DELETE /api/v1/Users/u1/Mobiles/m1 Bearer tok", requests.get(2));
            assertNull(data.getAuthDataDao().get("", "u1"));
        } finally {
            server.stop(0);
        }
    }
}
