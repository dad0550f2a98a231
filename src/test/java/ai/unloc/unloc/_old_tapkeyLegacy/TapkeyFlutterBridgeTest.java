package ai.unloc.unloc._old_tapkeyLegacy;

import static ai.unloc.unloc.testing.DartSide.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ai.unloc.unloc.testing.DartSide;
import ai.unloc.unloc.testing.LegacyLockServer;
import ai.unloc.unloc.testing.LockDevice;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.FlutterView;

import java.util.List;
import java.util.Map;

import net.dalsalix.mc.dao.AndroidDataContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bridge as Dart sees it, on the Flutter stand-in's FlutterView; the SDK's server setting points at port 8080 here. */
@RunWith(RobolectricTestRunner.class)
public class TapkeyFlutterBridgeTest {
    private static final String CHANNEL = "ai.unloc.tapkey";
    private static final String SERVICE = "8465bd28-8c66-448d-8f55-4b153defaf0d";

    private final Application app = RuntimeEnvironment.getApplication();
    private LegacyLockServer server;
    private DartSide dart;
    private List<Object> events;

    @Before
    public void start() throws Exception {
        server = new LegacyLockServer(8080).user("tok", "u1", "AQI=");
        FlutterEngine engine = new FlutterEngine(app);
        new TapkeyFlutterBridge(new FlutterView(app, engine), app);
        dart = new DartSide(engine.getDartExecutor());
        events = dart.listen(CHANNEL + "-event");
    }

    @After
    public void stop() {
        server.close();
    }

    private void logIn() {
        assertTrue(dart.call(CHANNEL, "loginTapkeyUsers", Map.of("a", Map.of("tapkeyUserId", "u1", "accessToken", "tok"))).done);
        assertTrue(runUntil(() -> server.requests.contains("GET /api/v1/Users/u1/UserGrants/g-u1-AQI"), 5000));
    }

    /** The user is signed on, this phone registered, its notifications polled and the lock's key fetched and kept. */
    @Test
    public void loginTapkeyUsersFetchesTheUsersKeys() {
        logIn();
        assertEquals(List.of("POST /api/v1/Auth/Auth/UserInfo", "PUT /api/v1/Users/u1/Mobiles", "GET /api/v1/Mobiles/m1/Notifications",
                "POST /api/v1/Mobiles/m1/Keys/$/Request"), server.requests.subList(0, 4));
        assertTrue(runUntil(() -> server.requests.contains("DELETE /api/v1/Mobiles/m1/Notifications/n2"), 5000));
        assertEquals("AQI=", new AndroidDataContext(app).getKeyDao().getAll("m1").get(0).getLockId());
    }

    /** The phone is deregistered at the server and the user and the keys dropped here. */
    @Test
    public void logoutTapkeyUsersDeregistersThePhone() {
        logIn();
        assertTrue(dart.call(CHANNEL, "logoutTapkeyUsers", List.of("u1")).done);
        assertTrue(runUntil(() -> server.mobiles.isEmpty(), 5000));
        assertTrue(server.requests.contains("DELETE /api/v1/Users/u1/Mobiles/m1"));
        assertTrue(runUntil(() -> new AndroidDataContext(app).getUserDao().getAll("").isEmpty(), 5000));
        assertTrue(new AndroidDataContext(app).getKeyDao().getAll("m1").isEmpty());
    }

    /** A lock advertising the SDK's service is reported until the scan stops. */
    @Test
    public void startScanReportsLocksUntilStopScan() {
        LockDevice.enableBluetooth(app);
        assertTrue(dart.call(CHANNEL, "startScan", null).done);
        new LockDevice(app, "AA:BB:CC:DD:EE:01").serviceUuid(SERVICE).manufacturerData(0x1234, new byte[] {(byte) 0x81, 1, 2}).advertise();
        assertTrue(runUntil(() -> !events.isEmpty(), 2000));
        assertEquals(Map.of("scanResult", Map.of("incompleteLockId", "AQI=", "bluetoothAddress", "AA:BB:CC:DD:EE:01", "rssi", -60)), events.get(0));

        assertTrue(dart.call(CHANNEL, "stopScan", null).done);
        events.clear();
        new LockDevice(app, "AA:BB:CC:DD:EE:02").serviceUuid(SERVICE).manufacturerData(0x1234, new byte[] {(byte) 0x81, 3}).advertise();
        assertFalse(runUntil(() -> !events.isEmpty(), 500));
    }

    /** Without a scan having seen the lock, operate ends at once with lockNotNearby. */
    @Test
    public void operateWithNoLockNearby() {
        DartSide.Reply reply = dart.call(CHANNEL, "operate", Map.of("physicalLockId", "AQI="));
        assertTrue(reply.done);
        assertEquals(List.of(Map.of("operateError", "lockNotNearby")), events);
    }

    @Test
    public void badCallsAreRefused() {
        assertEquals("INVALID_PARAMS", dart.call(CHANNEL, "operate", Map.of()).errorCode);
        assertEquals("INVALID_PARAMS", dart.call(CHANNEL, "operate", List.of("AQI=")).errorCode);
        assertEquals("INVALID_PARAMS", dart.call(CHANNEL, "loginTapkeyUsers", List.of()).errorCode);
        assertEquals("INVALID_PARAMS", dart.call(CHANNEL, "logoutTapkeyUsers", "u1").errorCode);
        assertTrue(dart.call(CHANNEL, "unlock", null).notImplemented);
    }
}
