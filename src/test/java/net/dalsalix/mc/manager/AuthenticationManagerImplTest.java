package net.dalsalix.mc.manager;

import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.dao.AndroidDataContext;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutorImpl;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.HttpRequestExecutorImpl;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.UriFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerImplTest {

    private HttpServer server;
    private UriFactory uris;
    private AndroidDataContext data;
    private final List<String> refreshFailedFor = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Plays the server: the user info for the first token, the owners list only for the refreshed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean userInfo = exchange.getRequestURI().getPath().endsWith("/UserInfo");
            byte[] out = userInfo ? "{\"id\":\"u1\",\"email\":\"a@b\"}".getBytes(StandardCharsets.UTF_8)
                    : ("{\"who\":\"" + auth + "\"}").getBytes(StandardCharsets.UTF_8);
            int status = userInfo || "Bearer new".equals(auth) ? 200 : 401;
            exchange.sendResponseHeaders(status, status == 200 ? out.length : -1);
            if (status == 200) exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        uris = new UriFactory("http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
        data = new AndroidDataContext(RuntimeEnvironment.getApplication());
        data.init(null);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Wired as TapkeyServiceFactoryBuilder wires it, with the host's refresh handler. */
    private UserRestHandler signIn(Promise<String> refreshed) {
        TokenRefreshHandler refresher = new TokenRefreshHandler() {
            public Promise<String> refreshAuthenticationAsync(String userId, CancellationToken ct) { return refreshed; }
            public void onRefreshFailed(String userId) { refreshFailedFor.add(userId); }
        };
        AsyncHttpRequestExecutorImpl executor = new AsyncHttpRequestExecutorImpl(new HttpRequestExecutorImpl(null));
        AuthenticationManagerImpl auth = new AuthenticationManagerImpl(uris, data.getAuthDataDao(), executor, new JSONRestHandler(), refresher);
        assertEquals("u1", ((InternalUser) await(auth.authenticateAsync("old", null))).getId());
        return new UserRestHandlerImpl(new JSONRestHandler(), executor, auth.getHttpAuthenticationProvider());
    }

    private Object getOwners(UserRestHandler rest) {
        return await(rest.executeRequest("u1", uris.getBaseApiUriPath() + "/Owners", HttpRequest.HttpMethod.GET, null, Map.class, null));
    }

    @Test
    public void refusedTokenIsRefreshedStoredAndTheRequestSentAgain() {
        UserRestHandler rest = signIn(Async.PromiseFromResult("new"));
        assertEquals("Bearer new", ((Map<?, ?>) getOwners(rest)).get("who"));
        assertEquals("new", data.getAuthDataDao().get("", "u1").getAccessToken());
    }

    @Test
    public void failedRefreshDropsTheTokenAndTellsTheHost() {
        UserRestHandler rest = signIn(Async.PromiseFromException(new TkException("AuthenticationErrorCodes.TokenRefreshFailed")));
        assertEquals("RestHandler.Unauthorized", ((TkException) getOwners(rest)).getErrorCode());
        assertNull(data.getAuthDataDao().get("", "u1"));
        assertEquals(List.of("u1"), refreshFailedFor);
    }
}
