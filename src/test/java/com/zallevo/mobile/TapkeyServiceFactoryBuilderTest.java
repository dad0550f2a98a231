package com.zallevo.mobile;

import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ai.unloc.unloc.testing.LegacyLockServer;

import android.app.Application;

import com.zallevo.mobile.manager.UserManager;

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
        LegacyLockServer server = new LegacyLockServer(0).user("tok", "u1");
        try {
            // Built as the legacy bridge builds the SDK, with the server setting pointing here.
            Application app = RuntimeEnvironment.getApplication();
            TapkeyServiceFactory factory = new TapkeyServiceFactoryBuilder(app)
                    .setConfig(new TapkeyEnvironmentConfigBuilder(app).setBaseUri(server.baseUri()).setTenantId(null).build())
                    .build();
            UserManager userManager = factory.getUserManager();

            assertEquals("u1", await(userManager.logInAsync("tok", null)));
            assertEquals(List.of("u1"), userManager.getUsers());
            assertEquals("PUT /api/v1/Users/u1/Mobiles", server.requests.get(1));

            await(userManager.logOutAsync("u1", null));
            assertEquals(List.of(), userManager.getUsers());
            assertEquals("DELETE /api/v1/Users/u1/Mobiles/m1", server.requests.get(2));
            assertNull(new AndroidDataContext(app).getAuthDataDao().get("", "u1"));
        } finally {
            server.close();
        }
    }
}
