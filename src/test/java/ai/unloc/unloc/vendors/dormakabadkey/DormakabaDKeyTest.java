package ai.unloc.unloc.vendors.dormakabadkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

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
import ai.unloc.unloc.testing.AndroidKeyStoreStandIn;
import ai.unloc.unloc.testing.DKeyLock;
import ai.unloc.unloc.testing.DartSide;
import ai.unloc.unloc.testing.LockDevice;
import ai.unloc.unloc.testing.Locks;
import ai.unloc.unloc.usdk.Usdk;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapterSwitch;
import ai.unloc.unloc.usdk_bridge.UsdkBridge;
import ai.unloc.unloc.usdk_bridge.UsdkMainBridge;
import com.dalvora.sweblelocksystem.dkeysdk.database.CryptoHelper;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.api.DkeyService;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.ActivateDeviceListener;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ActivatedDevice;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.DeviceState;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ScannedConnectedDevice;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.firebase.messaging.ContextHolder;

/** The dKey adapter through Usdk and the main bridge, as MainActivity joins them, against LockDevice. */
@RunWith(RobolectricTestRunner.class)
public class DormakabaDKeyTest {
    static final String METHOD = "mainUsdk-usdkbridge-method";
    Application app;
    DartSide dart;
    List<Object> events;

    @Before
    public void setUp() throws Exception {
        // The SDK keeps itself for the process; each test starts it again on its own Bluetooth host.
        java.lang.reflect.Field instance = DkeyService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        ContextHolder.setApplicationContext(app);
        LockDevice.enableBluetooth(app);
        Ble ble = new BleMultiplexer(new BleScanGuard(new BleThreading(new BleImpl4(app))));
        UsdkVendorAdapterSwitch uvas = new UsdkVendorAdapterSwitch();
        uvas.setVendorAdapter(UsdkKey.Vendor.dormakaba_dkey, new DormakabaDKeyStateMachineUsdkVendorAdapter(Looper.getMainLooper(), ble));
        DartExecutor messenger = new DartExecutor();
        new UsdkMainBridge(new UsdkBridge(messenger, "mainUsdk"), new Usdk(uvas));
        dart = new DartSide(messenger);
        events = dart.listen("mainUsdk-usdkbridge-event");
    }

    static String keyMap(String keyDataJson) {
        String data = Base64.encodeToString(keyDataJson.getBytes(), Base64.NO_WRAP);
        return "{\"id\":\"k1\",\"payload\":\"1|dormakaba_dkey||" + data + "|valid\",\"debugLabel\":\"lock\"}";
    }

    boolean saw(String text) {
        return DartSide.runUntil(() -> String.valueOf(events).contains(text), 40000);
    }

    @Test
    public void detectReportsTheAdvertisingLockByDecimalId() {
        new LockDevice(app, "AA:00:00:00:00:07").name("000004D2").serviceUuid("e7a60001-6639-429f-94fd-86de8ea26897").advertise();
        dart.call(METHOD, "detectKeys", "{\"keys\":{\"k1\":" + keyMap("{\"lockSerialNumber\":\"1234\"}") + "}}");
        assertTrue(String.valueOf(events), saw("\"lockDetectionString\":\"dkey:1234\""));
    }

    @Test
    public void keyDataWithoutDormakabaKeyIdFailsActivationWithItsCode() {
        dart.call(METHOD, "unlockKey", "{\"key\":" + keyMap("{\"lockSerialNumber\":\"1234\",\"partnerToken\":\"t\"}") + "}");
        assertTrue(String.valueOf(events), saw("\"errorCode\":10015"));
        assertTrue(saw("unlocking_failed"));
    }

    static final byte[] SESSION_KEYS = Locks.DKEY_SESSION_KEYS;

    // A lock answering the unlock with `status`; Dart gives the key data, then, for the token the
    // lock's challenge gives, the session key.
    DKeyLock unlock(int status) throws Exception {
        DKeyLock lock = new DKeyLock(app, "AA:00:00:00:00:07", 1234, SESSION_KEYS, status);
        dart.call(METHOD, "unlockKey", "{\"key\":" + keyMap("{\"lockSerialNumber\":\"1234\",\"partnerToken\":\"t\",\"dormakabaKeyId\":\"77\"}") + "}");
        assertTrue(saw("requestForKeyDataJsonWithArguments"));
        JSONObject request = new JSONObject((String) events.get(events.size() - 1)).getJSONObject("data");
        assertEquals(lock.token(), request.getJSONObject("arguments").getJSONObject("dormakabaDKey").getString("token"));
        dart.call(METHOD, "requestForKeyDataJsonWithArgumentsResponse", "{\"requestId\":" + request.getInt("requestId") + ",\"key\":"
                + keyMap("{\"dormakabaDKeySessionKey\":\"" + CryptoHelper.toHex(SESSION_KEYS) + "\"}") + "}");
        return lock;
    }

    @Test
    public void unlockGetsTheSessionKeyFromDartAndOpensTheLock() throws Exception {
        DKeyLock lock = unlock(0);
        assertTrue(saw("unlocked_successfully"));
        assertTrue(saw("unlocked_completed"));
        assertTrue(lock.unlocked);
    }

    @Test
    public void unlockBroadcastsTheBatteryLevelTheLockReports() throws Exception {
        List<Intent> battery = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                battery.add(intent);
            }
        }, new IntentFilter("com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY"));
        unlock(0);
        assertTrue(saw("unlocked_completed"));
        // The lock's state answer gives battery level 80, which the SDK reads as 100 %.
        assertEquals(1, battery.size());
        assertEquals(100, battery.get(0).getIntExtra("com.dalvora.sweblelocksystem.status_battery_extra_level", -1));
        assertEquals(1234, battery.get(0).getLongExtra("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", -1));
    }

    @Test
    public void lockRefusingTheUnlockEndsInTheOperateErrorCode() throws Exception {
        DKeyLock lock = unlock(0x03);
        assertTrue(saw("\"errorCode\":10043"));
        assertTrue(saw("unlocking_failed"));
        assertFalse(lock.unlocked);
    }

    @Test
    public void linkDroppedBeforeTheUnlockIsAckedEndsInFailure() throws Exception {
        DKeyLock lock = unlock(-1);
        assertTrue(saw("unlocking_failed"));
        assertFalse(String.valueOf(events).contains("unlocked_successfully"));
        assertFalse(lock.unlocked);
    }

    @Test
    public void activatingALockThatDropsTheLinkTellsTheListenerItFailed() {
        DkeyService.initialize(app, "ai.unloc.unloc");
        LockDevice[] lock = {new LockDevice(app, "AA:00:00:00:00:07").name("000004D2").serviceUuid("e7a60002-6639-429f-94fd-86de8ea26897")};
        lock[0].gatt("e7a60000-6639-429f-94fd-86de8ea26897", "e7a60001-6639-429f-94fd-86de8ea26897", "e7a60002-6639-429f-94fd-86de8ea26897",
                w -> { lock[0].dropLink(); return null; }).advertise();
        List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        DkeyService.getInitializedInstance().activateDevice("000004d2", new ActivateDeviceListener() {
            public void onActivated(ActivatedDevice device) { heard.add("activated"); }
            public void onActivationFailed() { heard.add("failed"); }
            public void onReady(ScannedConnectedDevice device) { heard.add("ready"); }
            public void onWrongCode() { heard.add("wrong"); }
            public void onNotFound() { heard.add("not found"); }
            public void onDeviceStateChanged(DeviceState state) { heard.add(state.name()); }
        });
        assertTrue(String.valueOf(heard), DartSide.runUntil(() -> heard.contains("failed"), 10000));
        assertTrue(heard.contains("CONNECTED"));
    }
}
