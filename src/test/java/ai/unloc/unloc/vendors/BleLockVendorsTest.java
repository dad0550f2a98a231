package ai.unloc.unloc.vendors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.bluetooth.BleImpl4;
import ai.unloc.unloc.bluetooth.BleMultiplexer;
import ai.unloc.unloc.bluetooth.BleScanGuard;
import ai.unloc.unloc.bluetooth.BleThreading;
import ai.unloc.unloc.testing.DartSide;
import ai.unloc.unloc.testing.LockDevice;
import ai.unloc.unloc.testing.Locks;
import ai.unloc.unloc.usdk.Usdk;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapterSwitch;
import ai.unloc.unloc.usdk_bridge.UsdkBridge;
import ai.unloc.unloc.usdk_bridge.UsdkMainBridge;
import ai.unloc.unloc.vendors.easyaccess.EasyAccessStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.fridayhome.FridayhomeStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.postlogi.PostlogiStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.saltoxs.SaltoXsStateMachineUsdkVendorAdapter;
import io.flutter.embedding.engine.dart.DartExecutor;

/** The BLE lock vendors through Usdk and the main bridge, as MainActivity joins them, against LockDevice. */
@RunWith(RobolectricTestRunner.class)
public class BleLockVendorsTest {
    static final String METHOD = "mainUsdk-usdkbridge-method";
    Application app;
    DartSide dart;
    List<Object> events;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LockDevice.enableBluetooth(app);
        Ble ble = new BleMultiplexer(new BleScanGuard(new BleThreading(new BleImpl4(app))));
        Looper ui = Looper.getMainLooper();
        UsdkVendorAdapterSwitch uvas = new UsdkVendorAdapterSwitch();
        uvas.setVendorAdapter(UsdkKey.Vendor.salto_xs, new SaltoXsStateMachineUsdkVendorAdapter(ui, ble, app));
        uvas.setVendorAdapter(UsdkKey.Vendor.postlogi, new PostlogiStateMachineUsdkVendorAdapter(ui, ble));
        uvas.setVendorAdapter(UsdkKey.Vendor.fridayhome, new FridayhomeStateMachineUsdkVendorAdapter(ui, ble));
        uvas.setVendorAdapter(UsdkKey.Vendor.easyaccess, new EasyAccessStateMachineUsdkVendorAdapter(ui, ble));
        DartExecutor messenger = new DartExecutor();
        new UsdkMainBridge(new UsdkBridge(messenger, "mainUsdk"), new Usdk(uvas));
        dart = new DartSide(messenger);
        events = dart.listen("mainUsdk-usdkbridge-event");
    }

    static String key(String vendor, String keyDataJson) {
        return "{\"key\":" + keyMap("k1", vendor, keyDataJson, "valid") + "}";
    }

    static String keyMap(String id, String vendor, String keyDataJson, String expiry) {
        String data = Base64.encodeToString(keyDataJson.getBytes(), Base64.NO_WRAP);
        return "{\"id\":\"" + id + "\",\"payload\":\"1|" + vendor + "||" + data + "|" + expiry + "\",\"debugLabel\":\"lock\"}";
    }

    // Dart's side of the key-argument exchange: each request is answered with the key data `answer` gives.
    String vendor;
    Function<JSONObject, String> answer;
    int seen;

    boolean saw(String text) {
        return DartSide.runUntil(() -> {
            answerRequests();
            return String.valueOf(events).contains(text);
        }, 15000);
    }

    void answerRequests() {
        try {
            for (; answer != null && seen < events.size(); seen++) {
                JSONObject e = new JSONObject((String) events.get(seen));
                if (!e.getString("name").equals("requestForKeyDataJsonWithArguments")) continue;
                JSONObject d = e.getJSONObject("data");
                dart.call(METHOD, "requestForKeyDataJsonWithArgumentsResponse", "{\"requestId\":" + d.getInt("requestId") + ","
                        + key(vendor, answer.apply(d.getJSONObject("arguments"))).substring(1));
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    JSONObject lastKeyState(String keyId) {
        try {
            for (int i = events.size() - 1; i >= 0; i--) {
                JSONObject e = new JSONObject((String) events.get(i));
                if (e.getString("name").equals("state")) return e.getJSONObject("data").getJSONObject("state").getJSONObject("keyStates").getJSONObject(keyId);
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return new JSONObject();
    }

    static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    LockDevice postlogi(byte[] expectedKey) {
        return Locks.postlogi(app, "AA:00:00:00:00:01", expectedKey);
    }

    static final byte[] KEY40 = Locks.POSTLOGI_KEY;
    static final String POSTLOGI_KEY = key("postlogi", "{\"physicalLockId\":1234,\"mobileKeyHex\":\"" + b64(KEY40) + "\"}");

    @Test
    public void postlogiUnlockSendsTheKeyAndCompletes() {
        LockDevice lock = postlogi(KEY40);
        dart.call(METHOD, "unlockKey", POSTLOGI_KEY);
        assertTrue(saw("unlocked_successfully"));
        assertTrue(saw("unlocked_completed"));
        assertEquals(3, lock.written.size());
    }

    // Salto: the SDK stand-in writes the key; the lock answers [result, audit...], 0 = accepted (its key 0102AABB), 1 = rejected.
    void saltoUnlock(String mobileKeyHex) {
        Locks.salto(app, "AA:00:00:00:00:04", Locks.SALTO_KEY);
        dart.call(METHOD, "unlockKey", key("salto_xs", "{\"mobileKeyHex\":\"" + mobileKeyHex + "\"}"));
    }

    @Test
    public void saltoUnlockOpensThroughTheSdkAndCompletes() {
        saltoUnlock("0102AABB");
        assertTrue(saw("unlocked_completed"));
        assertTrue(saw("\"metaVendorForwardData\":\"0A\""));
    }

    @Test
    public void saltoLockThatRejectsEndsInTheAdaptersErrorCode() {
        saltoUnlock("0102AACC");
        assertTrue(saw("unlocking_failed"));
        assertTrue(saw("\"errorCode\":6203"));
    }

    LockDevice fridayhome() {
        return Locks.fridayhome(app, "AA:00:00:00:00:02");
    }

    @Test
    public void saltoWithNoLockInRangeEndsInTheDetectTimeout() {
        dart.call(METHOD, "unlockKey", key("salto_xs", "{\"mobileKeyHex\":\"0102AABB\"}"));
        assertTrue(DartSide.runUntil(() -> String.valueOf(events).contains("\"errorCode\":6208"), 20000));
        assertTrue(saw("operationFailedTimeout"));
    }

    @Test
    public void fridayhomeUnlockExchangesWithLockAndDartAndCompletes() {
        LockDevice lock = fridayhome();
        vendor = "fridayhome";
        answer = args -> args.optJSONObject("fridayhome").has("encryptedChallenge")
                ? "{\"keyData\":\"" + b64(Locks.bytes(30, 50)) + "\"}" : "{\"lockOperationStatus\":\"Success\"}";
        dart.call(METHOD, "unlockKey", key("fridayhome", "{\"manufacturerId\":\"0AFF0102\",\"lockType\":\"uno\",\"lockChallenge\":\""
                + b64(Locks.bytes(30, 10)) + "\"}"));
        assertTrue(saw("unlocked_completed"));
        assertEquals(4, lock.written.size());
        assertEquals(50, lock.written.get(2)[0]);
        assertTrue(String.valueOf(events).contains(b64(new byte[]{4, 50, 1, 2, 3, 4, 5, 6})));
    }

    @Test
    public void fridayhomeKeyWithoutLockTypeFailsWithItsCode() {
        fridayhome();
        dart.call(METHOD, "unlockKey", key("fridayhome", "{\"manufacturerId\":\"0AFF0102\"}"));
        assertTrue(saw("unlocking_failed"));
        assertTrue(saw("\"errorCode\":12999"));
    }

    // EasyAccess: Dart turns each lock answer into the next block.
    LockDevice easyaccess(int status) {
        return Locks.easyaccess(app, "AA:00:00:00:00:03", status);
    }

    void easyaccessOperate(String method) {
        vendor = "easyaccess";
        answer = args -> {
            JSONObject a = args.optJSONObject("easyaccess");
            String block = "0A000000000000000000000000000000";
            if (a.has("authenticate")) return "{\"authenticateCBCBlock\":\"" + block + "\"}";
            if (a.has("authResponseCBCBlock")) return "{\"lockOperationRandCBCBlock\":\"" + a.optString("authResponseCBCBlock") + "\"}";
            return "{\"lockOperationCBCBlock\":\"" + a.optString("randForLockOperationResponseCBCBlock") + "\"}";
        };
        dart.call(METHOD, method, key("easyaccess", "{\"easyaccessPhysicalLockId\":\"7\",\"easyaccessKeyNo\":\"3\"}"));
    }

    @Test
    public void easyaccessUnlockRunsTheSixMessagesAndCompletes() {
        LockDevice lock = easyaccess(0);
        easyaccessOperate("unlockKey");
        assertTrue(saw("unlocked_completed"));
        assertArrayEquals(new byte[]{8, 3, 0, 0, 12}, java.util.Arrays.copyOf(lock.written.get(2), 5));
    }

    @Test
    public void easyaccessLockSendsTheLockCommandAndCompletes() {
        LockDevice lock = easyaccess(0);
        easyaccessOperate("lockKey");
        assertTrue(saw("locked_completed"));
        assertEquals(7, lock.written.get(2)[0]);
    }

    @Test
    public void easyaccessLockAnsweringNoMatchFailsAfterRetries() {
        LockDevice lock = easyaccess(7);
        easyaccessOperate("unlockKey");
        assertTrue(saw("\"errorCode\":13210"));
        assertTrue(saw("unlocking_failed"));
        assertEquals(3, lock.written.size());
    }

    @Test
    public void postlogiLockAnsweringFailureFailsAfterThreeAttempts() {
        LockDevice lock = postlogi(new byte[40]);
        dart.call(METHOD, "unlockKey", POSTLOGI_KEY);
        assertTrue(saw("\"errorCode\":11040"));
        assertTrue(saw("unlocking_failed"));
        assertEquals(9, lock.written.size());
    }

    @Test
    public void writesTheStackRefusesFailTheSendAfterRetries() {
        LockDevice lock = postlogi(KEY40).refuseWrites();
        dart.call(METHOD, "unlockKey", POSTLOGI_KEY);
        assertTrue(saw("\"errorCode\":1030"));
        assertTrue(saw("bluetoothCommunicationFailed"));
        assertEquals(0, lock.written.size());
    }

    @Test
    public void lockKeyOnAVendorThatCannotLockReachesDartAsNotSupported() {
        dart.call(METHOD, "lockKey", POSTLOGI_KEY);
        assertTrue(saw("locking_not_supported"));
    }

    // Detection strings: postlogi reads an unsigned little-endian id, fridayhome hex of field 2531, easyaccess the name.
    @Test
    public void detectKeysReportsEachAdvertisingLockAndTheKeysDetectedState() {
        new LockDevice(app, "AA:00:00:00:00:01").manufacturerData(65535, new byte[]{(byte) 0xd2, 0x04, 0, (byte) 0x80}).advertise();
        new LockDevice(app, "AA:00:00:00:00:02").manufacturerData(2531, new byte[]{(byte) 0xf0, 1, 2, 3, 4, 5, 6, (byte) 0xab}).advertise();
        new LockDevice(app, "AA:00:00:00:00:03").name("Easy_AccessX12").advertise();
        dart.call(METHOD, "detectKeys", "{\"keys\":{\"a\":" + keyMap("a", "postlogi", "{\"physicalLockId\":2147484882}", "valid")
                + ",\"b\":" + keyMap("b", "fridayhome", "{\"manufacturerId\":\"F0010203040506AB\"}", "valid")
                + ",\"c\":" + keyMap("c", "easyaccess", "{\"easyaccessPhysicalLockId\":\"X12\"}", "valid") + "}}");
        for (String id : new String[]{"postlogi:2147484882", "fridayhome:F0010203040506AB", "easyaccess:X12"}) {
            assertTrue(id, saw("\"lockDetectionString\":\"" + id + "\""));
        }
        for (String k : new String[]{"a", "b", "c"}) {
            assertTrue(k, DartSide.runUntil(() -> "detecting_detected".equals(lastKeyState(k).optString("status")), 5000));
            assertEquals(0.571, lastKeyState(k).optDouble("detectedStrength"), 0.001);
        }
    }

    @Test
    public void expiredKeyWhoseDataNeverComesTimesOutAfterConnecting() {
        postlogi(KEY40);
        dart.call(METHOD, "unlockKey", "{\"key\":" + keyMap("k1", "postlogi", "{\"physicalLockId\":1234}", "expired") + "}");
        assertTrue(saw("requestForKeyDataJson"));
        assertTrue(DartSide.runUntil(() -> String.valueOf(events).contains("\"errorCode\":1998"), 30000));
        assertTrue(saw("operationFailedTimeout"));
    }
}
