package ai.unloc.unloc.vendors.evvelix;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import java.util.List;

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
import io.flutter.embedding.engine.dart.DartExecutor;

/** The evvelix adapter through Usdk and the main bridge, as MainActivity joins them: the SDK refuses the adapter's licence. */
@RunWith(RobolectricTestRunner.class)
public class EvvelixJobsTest {
    static final String METHOD = "mainUsdk-usdkbridge-method";
    static final String KEY = "{\"id\":\"k1\",\"payload\":\"1|evvelix||" + Base64.encodeToString(
            "{\"deviceIdentifier\":\"ab12cd\",\"accessProfile\":\"AQID|BAUG\",\"firmwareVersion\":\"3\"}".getBytes(), Base64.NO_WRAP)
            + "|valid\",\"debugLabel\":\"lock\"}";
    DartSide dart;
    List<Object> events;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        LockDevice.enableBluetooth(app);
        Ble ble = new BleMultiplexer(new BleScanGuard(new BleThreading(new BleImpl4(app))));
        UsdkVendorAdapterSwitch uvas = new UsdkVendorAdapterSwitch();
        uvas.setVendorAdapter(UsdkKey.Vendor.evvelix, new EvvelixStateMachineUsdkVendorAdapter(Looper.getMainLooper(), ble, app));
        DartExecutor messenger = new DartExecutor();
        new UsdkMainBridge(new UsdkBridge(messenger, "mainUsdk"), new Usdk(uvas));
        dart = new DartSide(messenger);
        events = dart.listen("mainUsdk-usdkbridge-event");
    }

    boolean saw(String text) {
        return DartSide.runUntil(() -> String.valueOf(events).contains(text), 20000);
    }

    @Test
    public void detectEndsInTheSetupErrorWhenTheSdkRefusesTheLicence() {
        dart.call(METHOD, "detectKeys", "{\"keys\":{\"k1\":" + KEY + "}}");
        assertTrue(String.valueOf(events), saw("\"errorCode\":7000"));
        assertTrue(saw("\"errorType\":\"detectionFailed\""));
        assertTrue(saw("detecting_failed"));
    }

    @Test
    public void unlockEndsInTheSetupErrorWhenTheSdkRefusesTheLicence() {
        dart.call(METHOD, "unlockKey", "{\"key\":" + KEY + "}");
        assertTrue(String.valueOf(events), saw("\"errorCode\":7000"));
        assertTrue(saw("unlocking_failed"));
    }
}
