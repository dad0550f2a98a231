package net.dalsalix.mc.manager;

import static net.dalsalix.crypt.CmacTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallevo.mobile.model.BleLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.GenericScanResultImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleLockScannerImplTest {

    /** A lock's manufacturer data (header 0x01/0x81, then its id) becomes a BleLock; other adverts don't. */
    @Test
    public void advertisementsBecomeLocks() {
        List<BleScanner.ScanResultCallback> callbacks = new ArrayList<>();
        BleLockManagerHelper helper = new BleLockManagerHelper() {
            public BleScanner createScanner(String serviceUuid) {
                return callback -> {
                    callbacks.add(callback);
                    return () -> { };
                };
            }
            public GenericAsyncBluetoothDevice getGenericAsyncBluetoothDeviceByAddress(String address) { return null; }
        };
        BleLockScannerImpl scanner = new BleLockScannerImpl(helper, "12345678-1234-5678-9abc-def987654321");
        List<Map<String, BleLock>> changes = new ArrayList<>();
        scanner.getLocksChangedObservable().addObserver(changes::add);
        scanner.startForegroundScan();

        BleScanner.ScanResultCallback callback = callbacks.get(0);
        callback.onScanResult(new GenericScanResultImpl("AA:BB", -50, hex("020106" + "06ff3412" + "81a1a2" + "00")),
                BleScanner.CallbackType.AllMatches);
        callback.onScanResult(new GenericScanResultImpl("CC:DD", -50, hex("05ff3412" + "02a1")),
                BleScanner.CallbackType.AllMatches);

        BleLock lock = scanner.getLocks().get("AA:BB");
        assertArrayEquals(hex("a1a2"), lock.getIncompleteLockId());
        assertFalse(lock.isLockIdComplete());
        assertEquals(1, scanner.getLocks().size());
        assertEquals(scanner.getLocks(), changes.get(changes.size() - 1));
        assertTrue(scanner.isLockNearby(hex("00a1a2b3"), -60));
        assertFalse(scanner.isLockNearby(hex("00a1a2b3"), -40));
    }
}
