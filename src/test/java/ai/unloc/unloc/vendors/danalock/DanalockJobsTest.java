package ai.unloc.unloc.vendors.danalock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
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
import ai.unloc.unloc.testing.DanalockLock;
import ai.unloc.unloc.testing.DartSide;
import ai.unloc.unloc.testing.LockDevice;
import ai.unloc.unloc.testing.Locks;
import ai.unloc.unloc.usdk.Usdk;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkVendorAdapterSwitch;
import ai.unloc.unloc.usdk_bridge.UsdkBridge;
import ai.unloc.unloc.usdk_bridge.UsdkMainBridge;
import ai.unloc.unloc.vendors.danalock.dmi.service.DmiServiceLocal;
import ai.unloc.unloc.vendors.danalock.dmi.service.IDmiService;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Danalock keys through Usdk and the main bridge as MainActivity joins them: the adapter on its own
 * looper, the DMI through the bound DmiService and the native dmi stand-in, the lock a LockDevice
 * answering as a DanalockLock.
 */
@RunWith(RobolectricTestRunner.class)
public class DanalockJobsTest {
    static final String METHOD = "mainUsdk-usdkbridge-method";
    static final String ADDRESS = "DA:00:00:00:00:01";
    static final byte[] TOKEN = Locks.DANALOCK_TOKEN;

    Application app;
    HandlerThread danalockThread;
    DartSide dart;
    List<Object> events;
    final DanalockLock dana = new DanalockLock(ADDRESS, Locks.DANALOCK_SERIAL, TOKEN);
    boolean refuseWritesAfterConnect;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LockDevice.enableBluetooth(app);
        Ble ble = new BleMultiplexer(new BleScanGuard(new BleThreading(new BleImpl4(app))));
        danalockThread = new HandlerThread("danalockThread");
        danalockThread.start();
        UsdkVendorAdapterSwitch uvas = new UsdkVendorAdapterSwitch();
        uvas.setVendorAdapter(UsdkKey.Vendor.danalock, new DanalockStateMachineUsdkVendorAdapter(
                danalockThread.getLooper(), ble, new DmiServiceLocal(app.getApplicationContext()), Looper.getMainLooper()));
        DartExecutor messenger = new DartExecutor();
        new UsdkMainBridge(new UsdkBridge(messenger, "mainUsdk"), new Usdk(uvas));
        dart = new DartSide(messenger);
        events = dart.listen("mainUsdk-usdkbridge-event");
    }

    @After
    public void tearDown() {
        danalockThread.quit();
    }

    static String key(String keyDataJson) {
        String data = Base64.encodeToString(keyDataJson.getBytes(), Base64.NO_WRAP);
        return "{\"id\":\"k1\",\"payload\":\"1|danalock||" + data + "|valid\",\"debugLabel\":\"lock\"}";
    }

    static final String KEY = key(TOKEN);

    static String key(byte[] token) {
        return key("{\"lockSerialNumber\":\"12:34:56:78:9a:bc\",\"ekeySerialNumber\":\"01:02:03:04:05:06\","
            + "\"loginToken\":\"" + Base64.encodeToString(token, Base64.NO_WRAP) + "\","
                + "\"advertisingKey\":\"" + Base64.encodeToString(DanalockBroadcastTest.KEY, Base64.NO_WRAP) + "\"}");
    }

    boolean saw(String text) {
        return DartSide.runUntil(() -> String.valueOf(events).contains(text), 20000);
    }

    LockDevice lock(byte[] advertisement) {
        return new LockDevice(app, ADDRESS).manufacturerData(456, advertisement).gatt(DanalockLock.SERVICE, DanalockLock.WRITE, DanalockLock.NOTIFY, chunk -> {
            byte[] answer = dana.apply(chunk);
            if (refuseWritesAfterConnect) {
                for (BluetoothGatt gatt : shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts()) {
                    shadowOf(gatt).setWriteCharacteristicResult(1);
                }
            }
            return answer;
        }).advertise();
    }

    @Test
    public void unlockRunsTheDmiSessionAndCompletes() {
        lock(DanalockBroadcastTest.PLAIN);
        dart.call(METHOD, "unlockKey", "{\"key\":" + KEY + "}");
        assertTrue(saw("unlocked_successfully"));
        assertTrue(saw("\"metaFirmware\":\"1.2.345\""));
        assertTrue(saw("unlocked_completed"));
    }

    @Test
    public void lockRunsTheSessionInLockMode() {
        dana.locked = false;
        lock(DanalockBroadcastTest.PLAIN);
        dart.call(METHOD, "lockKey", "{\"key\":" + KEY + "}");
        assertTrue(saw("locked_completed"));
        assertTrue(dana.locked);
        assertEquals(List.of(1, 2, 3, 4, 5), dana.commands);
    }

    @Test
    public void detectShowsTheLockAndTheBatteryOfItsEncryptedAdvertisement() {
        lock(DanalockBroadcastTest.ENCRYPTED.clone());
        dart.call(METHOD, "detectKeys", "{\"keys\":{\"k1\":" + KEY + "}}");
        assertTrue(saw("danalock:123456789abc"));
        assertTrue(saw("\"metaBattery\":0.57"));
    }

    @Test
    public void lockAlreadyInThatStateEndsWithoutRetryInTheAdaptersCode() {
        lock(DanalockBroadcastTest.PLAIN);
        dart.call(METHOD, "lockKey", "{\"key\":" + KEY + "}");
        assertTrue(saw("locking_failed"));
        assertTrue(saw("\"errorCode\":2418"));
        assertTrue(saw("operationAlreadyInThatState"));
        assertEquals(List.of(1, 2, 3, 4, 5), dana.commands);
    }

    @Test
    public void refusedLoginIsRetriedThenFailsWithTheAuthenticateCode() {
        lock(DanalockBroadcastTest.PLAIN);
        dart.call(METHOD, "unlockKey", "{\"key\":" + key(new byte[]{1}) + "}");
        assertTrue(saw("unlocking_failed"));
        assertTrue(saw("\"errorCode\":2318"));
        assertEquals(List.of(1, 2, 2, 2, 5), dana.commands);
    }

    @Test
    public void loginThatCannotBeSentFailsAtOnceNotByTimeout() {
        refuseWritesAfterConnect = true;
        lock(DanalockBroadcastTest.PLAIN);
        long start = SystemClock.uptimeMillis();
        dart.call(METHOD, "unlockKey", "{\"key\":" + KEY + "}");
        assertTrue(saw("unlocking_failed"));
        assertTrue(SystemClock.uptimeMillis() - start < 20000); // the authenticate timeout
        assertTrue(saw("\"errorCode\":2551")); // the fail path's DMI disconnect could not be sent either
        assertEquals(List.of(1), dana.commands);
    }

    @Test
    public void dmiDisconnectWhileNotConnectedAnswersZeroAtOnce() {
        DmiServiceLocal dmi = new DmiServiceLocal(app.getApplicationContext());
        List<Integer> statuses = new ArrayList<>();
        dmi.initialize("01:02:03:04:05:06", new IDmiService.InitializeCallback() {
            public void callback() {
                dmi.disconnect(new IDmiService.DisconnectCallback() {
                    public void callback(int code) { statuses.add(code); }
                    public void log(String tag, String message) {}
                });
            }
            public int dataFromDmi(int id, byte[] data) { return 0; }
            public void log(String tag, String message) {}
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), statuses);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20)); // the disconnect timeout
        assertEquals(List.of(0), statuses);
    }
}
