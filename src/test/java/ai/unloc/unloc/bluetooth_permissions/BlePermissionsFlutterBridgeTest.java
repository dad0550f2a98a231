package ai.unloc.unloc.bluetooth_permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import ai.unloc.unloc.bluetooth.BleImpl4;
import ai.unloc.unloc.bluetooth.BleMultiplexer;
import ai.unloc.unloc.bluetooth.BleScanGuard;
import ai.unloc.unloc.bluetooth.BleThreading;
import ai.unloc.unloc.testing.DartSide;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.android.FlutterFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class BlePermissionsFlutterBridgeTest {
    private FlutterFragmentActivity activity;
    private DartSide dart;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FlutterFragmentActivity.class).setup().get();
        new BlePermissionsFlutterBridge(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), activity,
            new BleMultiplexer(new BleScanGuard(new BleThreading(new BleImpl4(activity.getApplication())))));
        dart = new DartSide(activity.getFlutterEngine().getDartExecutor());
    }

    @Test
    public void permissionsAnswerFromAdapterAndGrants() {
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(Map.of("bluetoothIsOn", true, "permissionGranted", true, "locationGranted", false),
            dart.call("ai.unloc.bluetoothPermissions", "permissions", null).value);
    }

    @Test
    public void bluetoothNeedsBothScanAndConnect() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Map.of("bluetoothIsOn", false, "permissionGranted", false, "locationGranted", true),
            dart.call("ai.unloc.bluetoothPermissions", "permissions", null).value);
    }

    @Test
    public void requestPermissionsAsksForTheMissingOnes() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(dart.call("ai.unloc.bluetoothPermissions", "requestPermissions", null).done);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
