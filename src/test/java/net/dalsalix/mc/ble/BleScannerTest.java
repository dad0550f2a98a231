package net.dalsalix.mc.ble;

import static ai.unloc.unloc.testing.DartSide.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest {

    /** A first match is repeated as all-matches each second until the device is lost, then nothing more comes. */
    @Test
    public void firstMatchRepeatsUntilLost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        List<String> seen = new ArrayList<>();
        BleScanner scanner = new BleScannerCallbackTypeNormalizer(new AndroidBleScannerFactory(app, UUID.randomUUID()).build());
        ObserverRegistration scan = scanner.scan(new BleScanner.ScanResultCallback() {
            public void onScanResult(GenericScanResult r, BleScanner.CallbackType type) { seen.add(r.getAddress() + " " + type); }
            public void onDeviceLost(String address) { seen.add("lost " + address); }
        });
        assertTrue(runUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 2000));
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -60, 0);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, result);
        runUntil(() -> false, 2500);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_MATCH_LOST, result);
        int count = seen.size();
        runUntil(() -> false, 2500);
        assertTrue(count >= 3);
        assertEquals("00:11:22:33:44:55 AllMatches", seen.get(0));
        assertEquals(count, seen.size());
        scan.close();
    }
}
