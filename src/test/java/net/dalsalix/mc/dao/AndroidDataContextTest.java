package net.dalsalix.mc.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.rest.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidDataContextTest {

    /** A key as the server sends it is stored (encrypted) and read back whole by a later context. */
    @Test
    public void keysSurviveANewContext() {
        Context context = RuntimeEnvironment.getApplication();
        AndroidDataContext first = new AndroidDataContext(context);
        first.init(null);
        CryptArtifacts key = GsonUtils.fromJson("{\"id\":\"k1\",\"lockId\":\"AQI=\",\"rclSerialNumber\":7,"
                + "\"key\":{\"cipherAlgorithm\":\"Aes\",\"hashAlgorithm\":\"Cmac8\",\"key\":[1,2,3],\"keyRef\":[9]},"
                + "\"mobileArtifacts\":[[5,6]],\"validBefore\":\"2030-01-01T00:00:00Z\"}", CryptArtifacts.class);
        first.getKeyDao().save("m1", "AQI=", key);

        AndroidDataContext second = new AndroidDataContext(context);
        second.init(null);
        CryptArtifacts read = second.getKeyDao().get("m1", "AQI=");
        assertEquals("k1", read.getId());
        assertEquals(7, read.getRclSerialNumber());
        assertArrayEquals(new byte[]{1, 2, 3}, read.getKey().getKey());
        assertArrayEquals(new byte[]{5, 6}, read.getMobileArtifacts()[0]);
        assertEquals("2030-01-01T00:00:00Z", read.getValidBefore());
        assertNull(second.getKeyDao().get("m2", "AQI="));
    }
}
