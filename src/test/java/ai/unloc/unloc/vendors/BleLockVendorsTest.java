package ai.unloc.unloc.vendors;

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
import ai.unloc.unloc.usdk.Usdk;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapterSwitch;
import ai.unloc.unloc.usdk_bridge.UsdkBridge;
import ai.unloc.unloc.usdk_bridge.UsdkMainBridge;
import ai.unloc.unloc.vendors.easyaccess.EasyAccessStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.fridayhome.FridayhomeStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.postlogi.PostlogiStateMachineUsdkVendorAdapter;
import ai.unloc.unloc.vendors.saltoxs.SaltoXsStateMachineUsdkVendorAdapter;
import com.saltosystems.justinmobile.sdk.ble.JustinBle;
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
        String data = Base64.encodeToString(keyDataJson.getBytes(), Base64.NO_WRAP);
        return "{\"key\":{\"id\":\"k1\",\"payload\":\"1|" + vendor + "||" + data + "|valid\",\"debugLabel\":\"lock\"}}";
    }

    boolean saw(String text) {
        return DartSide.runUntil(() -> String.valueOf(events).contains(text), 15000);
    }

    // Postlogi: the key goes out in packets [index, isLast, 17 bytes...]; the lock answers 0x01 when it is its key.
    static Function<byte[], byte[]> postlogiLock(byte[] expectedKey) {
        java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        return packet -> {
            got.write(packet, 2, packet.length - 2);
            if (packet[1] == 0) return null;
            byte[] key = got.toByteArray();
            got.reset();
            return new byte[]{(byte) (java.util.Arrays.equals(key, expectedKey) ? 0x01 : 0x02)};
        };
    }

    LockDevice postlogi(byte[] expectedKey) {
        return new LockDevice(app, "AA:00:00:00:00:01").manufacturerData(65535, new byte[]{(byte) 0xd2, 0x04, 0, 0})
                .gatt("A739BB10-F6CD-1692-994A-D66D9E0CE048", "A739bb17-F6CD-1692-994A-D66d9E0CE048",
                        "A739bb15-F6CD-1692-994A-D66d9E0CE048", postlogiLock(expectedKey)).advertise();
    }

    static final byte[] KEY40 = new byte[40];
    static { for (int i = 0; i < 40; i++) KEY40[i] = (byte) i; }

    @Test
    public void postlogiUnlockSendsTheKeyAndCompletes() {
        LockDevice lock = postlogi(KEY40);
        dart.call(METHOD, "unlockKey", key("postlogi", "{\"physicalLockId\":1234,\"mobileKeyHex\":\""
                + Base64.encodeToString(KEY40, Base64.NO_WRAP) + "\"}"));
        assertTrue(saw("unlocked_successfully"));
        assertTrue(saw("unlocked_completed"));
        assertTrue(lock.written.size() == 3);
    }

    // Salto: the SDK stand-in writes the key; the lock answers [result, audit...], 0 = accepted, 1 = rejected.
    void saltoUnlock(int answer) {
        new LockDevice(app, "AA:00:00:00:00:04").serviceUuid(JustinBle.SERVICE)
                .gatt(JustinBle.SERVICE, JustinBle.KEY_CHAR, JustinBle.RESULT_CHAR, key -> new byte[]{(byte) answer, 0x0a}).advertise();
        dart.call(METHOD, "unlockKey", key("salto_xs", "{\"mobileKeyHex\":\"0102AABB\"}"));
    }

    @Test
    public void saltoUnlockOpensThroughTheSdkAndCompletes() {
        saltoUnlock(0);
        assertTrue(saw("unlocked_completed"));
        assertTrue(saw("\"metaVendorForwardData\":\"0A\""));
    }

    @Test
    public void saltoLockThatRejectsEndsInTheAdaptersErrorCode() {
        saltoUnlock(1);
        assertTrue(saw("unlocking_failed"));
        assertTrue(saw("\"errorCode\":6203"));
    }
}
