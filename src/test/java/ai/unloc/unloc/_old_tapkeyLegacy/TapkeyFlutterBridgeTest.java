package ai.unloc.unloc._old_tapkeyLegacy;

import static ai.unloc.unloc.testing.DartSide.runUntil;
import static net.dalsalix.crypt.CmacTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ai.unloc.unloc.testing.DartSide;
import ai.unloc.unloc.testing.LegacyLock;
import ai.unloc.unloc.testing.LegacyLockServer;
import ai.unloc.unloc.testing.LockDevice;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.view.FlutterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.dao.AndroidDataContext;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.model.RecordType;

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
    private static final String LAST_LOGIN_REQUEST = "GET /api/v1/Users/u1/UserGrants/g-u1-AQI";

    private static final SymmetricKey KEY = LegacyLock.key(hex("0100aa00000000" + "0100bb00000000" + "0100cc00000000"), new byte[16]);

    private final Application app = RuntimeEnvironment.getApplication();
    private LegacyLockServer server;
    private DartSide dart;
    private List<Object> events;

    @Before
    public void start() throws Exception {
        server = new LegacyLockServer(8080).user("tok", "u1", "AQI=").lockKey("AQI=", KEY);
        FlutterEngine engine = new FlutterEngine(app);
        new TapkeyFlutterBridge(new FlutterView(app, engine), app);
        dart = new DartSide(engine.getDartExecutor());
        events = dart.listen(CHANNEL + "-event");
    }

    @After
    public void stop() {
        server.close();
    }

    /** Signs u1 on and waits for the request that ends the sign-on. */
    private void logIn(String lastRequest) {
        assertTrue(dart.call(CHANNEL, "loginTapkeyUsers", Map.of("a", Map.of("tapkeyUserId", "u1", "accessToken", "tok"))).done);
        assertTrue(runUntil(() -> server.requests.contains(lastRequest), 5000));
    }

    /** The user is signed on, this phone registered, its notifications polled and the lock's key fetched and kept. */
    @Test
    public void loginTapkeyUsersFetchesTheUsersKeys() {
        logIn(LAST_LOGIN_REQUEST);
        assertEquals(List.of("POST /api/v1/Auth/Auth/UserInfo", "PUT /api/v1/Users/u1/Mobiles", "GET /api/v1/Mobiles/m1/Notifications",
                "POST /api/v1/Mobiles/m1/Keys/$/Request"), new ArrayList<>(server.requests).subList(0, 4));
        assertTrue(runUntil(() -> server.requests.contains("DELETE /api/v1/Mobiles/m1/Notifications/n2"), 5000));
        assertEquals("AQI=", new AndroidDataContext(app).getKeyDao().getAll("m1").get(0).getLockId());
    }

    /** A user signed on already isn't signed on again: the new token is kept and the keys refreshed. */
    @Test
    public void loginOfASignedOnUserRenewsItsToken() {
        logIn(LAST_LOGIN_REQUEST);
        // a poll still under way (its last request, then its completion) would take the second login's poll along with it
        assertTrue(runUntil(() -> server.requests.contains("DELETE /api/v1/Mobiles/m1/Notifications/n2"), 5000));
        runUntil(() -> false, 1000);
        server.user("tok2", "u1", "AQI=");
        int before = server.requests.size();
        assertTrue(dart.call(CHANNEL, "loginTapkeyUsers", Map.of("a", Map.of("tapkeyUserId", "u1", "accessToken", "tok2"))).done);
        assertTrue(runUntil(() -> server.requests.lastIndexOf("GET /api/v1/Mobiles/m1/Notifications") >= before, 5000));
        assertEquals(0, server.requests.lastIndexOf("POST /api/v1/Auth/Auth/UserInfo"));
        assertEquals("tok2", new AndroidDataContext(app).getAuthDataDao().get("", "u1").getAccessToken());
    }

    /** The phone is deregistered at the server and the user and the keys dropped here. */
    @Test
    public void logoutTapkeyUsersDeregistersThePhone() {
        logIn(LAST_LOGIN_REQUEST);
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
        new LockDevice(app, "AA:BB:CC:DD:EE:01").serviceUuid(LegacyLock.SERVICE).manufacturerData(0x1234, new byte[] {(byte) 0x81, 1, 2}).advertise();
        assertTrue(runUntil(() -> !events.isEmpty(), 2000));
        assertEquals(Map.of("scanResult", Map.of("incompleteLockId", "AQI=", "bluetoothAddress", "AA:BB:CC:DD:EE:01", "rssi", -60)), events.get(0));

        assertTrue(dart.call(CHANNEL, "stopScan", null).done);
        events.clear();
        new LockDevice(app, "AA:BB:CC:DD:EE:02").serviceUuid(LegacyLock.SERVICE).manufacturerData(0x1234, new byte[] {(byte) 0x81, 3}).advertise();
        assertFalse(runUntil(() -> !events.isEmpty(), 500));
    }

    /** Signs u1 on, shows a lock with the key's id (AQI=) to a scan and operates it; the events from connecting on. */
    private List<Object> operate(LegacyLock lock, LockDevice device, String lastLoginRequest) {
        logIn(lastLoginRequest);
        LockDevice.enableBluetooth(app);
        device.serviceUuid(LegacyLock.SERVICE).manufacturerData(0x1234, new byte[] {(byte) 0x81, 1, 2})
                .gatt(LegacyLock.SERVICE, LegacyLock.TX, LegacyLock.RX, lock).advertise();
        dart.call(CHANNEL, "startScan", null);
        assertTrue(runUntil(() -> !events.isEmpty(), 2000));
        events.clear();
        DartSide.Reply reply = dart.call(CHANNEL, "operate", Map.of("physicalLockId", "AQI="));
        assertTrue(runUntil(() -> reply.done, 20000));
        return events;
    }

    /** A lock the scan saw is connected and sent the trigger sealed with the user's key; it opens. */
    @Test
    public void operateTriggersTheLockSeen() {
        LockDevice device = new LockDevice(app, "AA:BB:CC:DD:EE:01");
        LegacyLock lock = new LegacyLock(device::sendNotification, new byte[] {1, 2}, 0x34, KEY);
        assertEquals(List.of(Map.of("operateStatus", "connecting"), Map.of("operateStatus", "triggering")), operate(lock, device, LAST_LOGIN_REQUEST));
        assertEquals(RecordType.CryptContainer, lock.records.get(0));
    }

    /** The lock's refusal comes back under TapkeyService's name for its code. */
    @Test
    public void operateReportsWhatKeptTheLockShut() {
        LockDevice device = new LockDevice(app, "AA:BB:CC:DD:EE:01");
        LegacyLock lock = new LegacyLock(device::sendNotification, new byte[] {1, 2}, 0x34, KEY);
        lock.triggerCode = 12;
        assertEquals(Map.of("operateError", "lockNotFullyAssembled"), operate(lock, device, LAST_LOGIN_REQUEST).get(2));
    }

    /** A user the server issues no key for the lock gets userSpecificError, and nothing sealed reaches the lock. */
    @Test
    public void operateWithoutAKeyForTheLock() throws Exception {
        server.close();
        server = new LegacyLockServer(8080).user("tok", "u1").lockKey("AQI=", KEY);
        LockDevice device = new LockDevice(app, "AA:BB:CC:DD:EE:01");
        LegacyLock lock = new LegacyLock(device::sendNotification, new byte[] {1, 2}, 0x34, KEY);
        assertEquals(Map.of("operateError", "userSpecificError"), operate(lock, device, "GET /api/v1/Mobiles/m1/Notifications").get(2));
        assertTrue(server.requests.contains("POST /api/v1/Mobiles/m1/Keys/$/Request"));
        assertFalse(lock.records.contains(RecordType.CryptContainer));
    }

    /** Without a scan having seen the lock, operate ends at once with lockNotNearby. */
    @Test
    public void operateWithNoLockNearby() {
        DartSide.Reply reply = dart.call(CHANNEL, "operate", Map.of("physicalLockId", "AQI="));
        assertTrue(reply.done);
        assertEquals(List.of(Map.of("operateError", "lockNotNearby")), events);
    }

    /** Arguments of the wrong shape get INVALID_PARAMS, unknown methods notImplemented. */
    @Test
    public void badCallsAreRefused() {
        assertEquals("INVALID_PARAMS", dart.call(CHANNEL, "operate", Map.of()).errorCode);
        assertEquals("INVALID_PARAMS", dart.call(CHANNEL, "operate", List.of("AQI=")).errorCode);
        assertEquals("INVALID_PARAMS", dart.call(CHANNEL, "loginTapkeyUsers", List.of()).errorCode);
        assertEquals("INVALID_PARAMS", dart.call(CHANNEL, "logoutTapkeyUsers", "u1").errorCode);
        assertTrue(dart.call(CHANNEL, "unlock", null).notImplemented);
        // A user entry without its token: nobody is signed on.
        assertTrue(dart.call(CHANNEL, "loginTapkeyUsers", Map.of("a", Map.of("tapkeyUserId", "u1"))).done);
        assertFalse(runUntil(() -> !server.requests.isEmpty(), 500));
    }
}
