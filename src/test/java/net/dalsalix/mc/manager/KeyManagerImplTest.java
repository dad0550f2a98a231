package net.dalsalix.mc.manager;

import static ai.unloc.unloc.testing.DartSide.runUntil;
import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.auth.AuthStorageData;
import net.dalsalix.mc.rest.AsyncHttpRequestExecutorImpl;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.rest.HttpRequestExecutorImpl;
import net.dalsalix.mc.rest.JSONRestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyManagerImplTest {

    /** A key is fetched once for a signed-in user's mobile, then served from the store, as is its grant. */
    @Test
    public void keyIsRequestedOnceThenCachedAndListedWithItsGrant() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path);
            byte[] out = (path.contains("/UserGrants/") ? "{\"id\":\"g1\",\"boundLockId\":\"AQI=\"}"
                    : "{\"id\":\"k1\",\"lockId\":\"AQI=\",\"grantId\":\"g1\",\"revocationList\":[1],\"validBefore\":\"2099-01-01T00:00:00Z\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try {
            AndroidDataContext data = new AndroidDataContext(RuntimeEnvironment.getApplication());
            data.init(null);
            data.getUserDao().save("", "u1", GsonUtils.fromJson("{\"id\":\"u1\",\"mobileId\":\"m1\"}", InternalUser.class));
            data.getAuthDataDao().save("", "u1", new AuthStorageData("tok"));
            UriFactory uris = new UriFactory("http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
            AsyncHttpRequestExecutorImpl executor = new AsyncHttpRequestExecutorImpl(new HttpRequestExecutorImpl(null));
            AuthenticationManagerImpl auth = new AuthenticationManagerImpl(uris, data.getAuthDataDao(), executor, new JSONRestHandler(), null);
            UserRestHandlerImpl rest = new UserRestHandlerImpl(new JSONRestHandler(), executor, auth.getHttpAuthenticationProvider());
            InternalUserManagerImpl users = new InternalUserManagerImpl(data.getUserDao(), uris, rest, null, new DeviceManagerImpl(RuntimeEnvironment.getApplication()));
            KeyManagerImpl keys = new KeyManagerImpl(new ServerClock(), data.getKeyDao(), data.getKeyGrantDao(), data.getPushPackageDao(),
                    uris, rest, users.getLogoffObservable(), users);

            QueryCryptArtifactsResult fetched = (QueryCryptArtifactsResult) await(keys.queryNewOrRenewCryptArtifactsAsync("u1", "m1", "AQI=", null, new Date(), null));
            assertFalse(fetched.isFromCache());
            assertEquals("POST /api/v1/Mobiles/m1/Keys/$/Request", requests.get(0));
            // A new key's grant is fetched (and stored) in the background.
            assertTrue(runUntil(() -> requests.size() == 2, 5000));
            assertEquals("GET /api/v1/Users/u1/UserGrants/g1", requests.get(1));
            QueryCryptArtifactsResult cached = (QueryCryptArtifactsResult) await(keys.queryNewOrRenewCryptArtifactsAsync("u1", "m1", "AQI=", 1L, new Date(), null));
            assertTrue(cached.isFromCache());
            assertEquals("k1", cached.getCryptArtifacts().getId());

            List<?> details = (List<?>) await(keys.queryLocalKeysAsync("u1", null));
            assertEquals("g1", ((KeyDetails) details.get(0)).getGrantId());
            assertEquals(2, requests.size());
        } finally {
            server.stop(0);
        }
    }
}
