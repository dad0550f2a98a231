package net.dalsalix.mc.manager;

import static ai.unloc.unloc.testing.DartSide.runUntil;
import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zallevo.mobile.model.KeyDetails;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.dao.AndroidDataContext;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.auth.AuthStorageData;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutorImpl;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequestExecutorImpl;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key and notification managers for a signed-in user (u1, mobile m1), wired as TapkeyServiceFactoryBuilder wires them. */
@RunWith(RobolectricTestRunner.class)
public class KeyManagerImplTest {

    private static final String KEY = "{\"id\":\"k1\",\"lockId\":\"AQI=\",\"grantId\":\"g1\",\"revocationList\":[1],\"validBefore\":\"2099-01-01T00:00:00Z\"}";

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private AndroidDataContext data;
    private UriFactory uris;
    private UserRestHandlerImpl rest;
    private InternalUserManagerImpl users;
    private KeyManagerImpl keys;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + (exchange.getRequestURI().getQuery() == null ? "" : "?" + exchange.getRequestURI().getQuery()));
            String out = path.contains("/UserGrants/") ? "{\"id\":\"g1\"}"
                    : path.endsWith("/Notifications") ? "[{\"id\":\"n1\",\"notificationType\":\"DeleteKey\",\"lockId\":\"AQI=\",\"mobileKeyId\":\"k1\"}]"
                    : path.endsWith("/Request") ? KEY : "";
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(bytes.length > 0 ? 200 : 204, bytes.length > 0 ? bytes.length : -1);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        data = new AndroidDataContext(RuntimeEnvironment.getApplication());
        data.init(null);
        data.getUserDao().save("", "u1", GsonUtils.fromJson("{\"id\":\"u1\",\"mobileId\":\"m1\"}", InternalUser.class));
        data.getAuthDataDao().save("", "u1", new AuthStorageData("tok"));
        uris = new UriFactory("http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
        AsyncHttpRequestExecutorImpl executor = new AsyncHttpRequestExecutorImpl(new HttpRequestExecutorImpl(null));
        AuthenticationManagerImpl auth = new AuthenticationManagerImpl(uris, data.getAuthDataDao(), executor, new JSONRestHandler(), null);
        rest = new UserRestHandlerImpl(new JSONRestHandler(), executor, auth.getHttpAuthenticationProvider());
        users = new InternalUserManagerImpl(data.getUserDao(), uris, rest, null, new DeviceManagerImpl(RuntimeEnvironment.getApplication()));
        keys = new KeyManagerImpl(new ServerClock(), data.getKeyDao(), data.getKeyGrantDao(), data.getPushPackageDao(),
                uris, rest, users.getLogoffObservable(), users);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A key is fetched once for the user's mobile, then served from the store, as is its grant. */
    @Test
    public void keyIsRequestedOnceThenCachedAndListedWithItsGrant() {
        QueryCryptArtifactsResult fetched = (QueryCryptArtifactsResult) await(keys.queryNewOrRenewCryptArtifactsAsync("u1", "m1", "AQI=", null, new Date(), null));
        assertFalse(fetched.isFromCache());
        assertEquals("POST /api/v1/Mobiles/m1/Keys/$/Request?maxProtocolVersion=63", requests.get(0));
        // A new key's grant is fetched (and stored) in the background.
        assertTrue(runUntil(() -> requests.size() == 2 && data.getKeyGrantDao().get("u1", "g1") != null, 5000));
        assertEquals("GET /api/v1/Users/u1/UserGrants/g1", requests.get(1));

        QueryCryptArtifactsResult cached = (QueryCryptArtifactsResult) await(keys.queryNewOrRenewCryptArtifactsAsync("u1", "m1", "AQI=", 1L, new Date(), null));
        assertTrue(cached.isFromCache());
        assertEquals("k1", cached.getCryptArtifacts().getId());
        List<?> details = (List<?>) await(keys.queryLocalKeysAsync("u1", null));
        assertEquals("g1", ((KeyDetails) details.get(0)).getGrantId());
        assertEquals(2, requests.size());
    }

    /** A DeleteKey notification deletes the named key and is then deleted at the server as completed. */
    @Test
    public void deleteKeyNotificationDeletesTheKeyAndIsConfirmed() {
        data.getKeyDao().save("m1", "AQI=", GsonUtils.fromJson(KEY, CryptArtifacts.class));
        NotificationManagerImpl notifications = new NotificationManagerImpl(rest, uris, users, keys, null, null);
        await(notifications.pollForNotificationsAsync(null));
        assertNull(keys.getCryptArtifactsForMobile("u1", "m1", "AQI="));
        assertEquals(List.of("GET /api/v1/Mobiles/m1/Notifications", "DELETE /api/v1/Mobiles/m1/Notifications/n1?completed=true"), requests);
    }
}
