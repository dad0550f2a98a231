package net.dalsalix.mc.manager;

import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;

import net.dalsalix.mc.ble.BleAdvertisingUtils;
import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.BleScannerCallbackTypeNormalizer;
import net.dalsalix.mc.ble.GenericScanResult;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.ExpiringMap;
import net.dalsalix.mc.utils.Log;

/**
 * Provides access to discovered Tapkey locks.
 */
public class BleLockScannerImpl implements BleLockScanner {

    private static final String TAG = BleLockScannerImpl.class.getSimpleName();
    /**
     * The default time to keep a device visible while not rediscovered.
     */
    private static final int DefaultVisibilityMaxAge = 10 * 1000;
    public static boolean DEBUG = false;
    /**
     * Locks that are not rediscovered within DefaultVisibilityMaxAge drop out of the map.
     */
    private final ExpiringMap<String, BleLock> expiringMap = new ExpiringMap<>(DefaultVisibilityMaxAge);
    private final BleLockManagerHelper helper;
    private final String serviceUUID;
    /**
     * Holds the current scan registration.
     */
    private ObserverRegistration currentScanRegistration;
    /**
     * Observes changes made to the locks Map.
     */
    private final Observable<Map<String, BleLock>> locksChangedObservable = observer -> {
        // A new observer gets the current snapshot first and then each later change.
        observer.invoke(expiringMap.asMap());
        return expiringMap.getObservable().addObserver(observer);
    };

    /**
     * Initializes a new instance of the {@link BleLockScannerImpl} class.
     *
     * @param helper      A helper class.
     * @param serviceUUID Specifies the service UUID.
     */
    public BleLockScannerImpl(
            BleLockManagerHelper helper,
            String serviceUUID) {
        this.helper = helper;
        this.serviceUUID = serviceUUID;
    }

    /**
     * Handles device discoveries.
     *
     * @param scanResult GenericScanResult for discovered device
     */
    private void discoveredBleDevice(GenericScanResult scanResult) {
        try {
            String address = scanResult.getAddress();
            int rssi = scanResult.getRssi();

            if (scanResult.getAdvertisingData() == null) {
                return;
            }

            /*
            Verify that the we're really dealing with a Tapkey lock.
             */
            byte[][] lockIdWithCompleteBit = null;
            // The first manufacturer-specific record with a matching header is used. Any later
            // records are ignored.
            for (byte[] manufacturerData : BleAdvertisingUtils.getManufacturerSpecificDataFromAdvertising(scanResult.getAdvertisingData())) {
                lockIdWithCompleteBit = getTapkeyLockData(manufacturerData);
                if (lockIdWithCompleteBit != null)
                {
                    break;
                }
            }

            if (lockIdWithCompleteBit == null) {

                /*
                No Tapkey device, skip...
                 */
                if (DEBUG) {
                    Log.d(TAG, "Discovered Device was not a TapkeyLock!");
                }
                return;
            }

            // Index 0 holds the header byte with the completeness bit. Index 1 holds the lock ID
            // bytes.
            byte[] lockId = lockIdWithCompleteBit[1];
            boolean isLockIdComplete = isLockIdComplete(lockIdWithCompleteBit[0]);

            if (DEBUG) {
                Log.d(TAG, "Discovered Tapkey device with (possibly incomplete) "
                        + "lockId: " + CodecUtils.toHex(lockId)
                        + ", RSSI:" + rssi);
            }

            // Stored by address, so a rediscovery replaces the earlier entry and restarts its age.
            BleLock bleLock = new BleLock(lockId,
                    isLockIdComplete,
                    address,
                    new Date(),
                    rssi);

            /*
            Store the item...
             */
            expiringMap.put(address, bleLock);

        } catch (Exception ex) {
            // Any failure in one advertisement is logged and dropped, so the scan callback keeps
            // running. For example, empty manufacturer data makes data.get() throw
            // BufferUnderflowException here.
            Log.i(TAG, "Couldn't handle BLE advertising.", ex);
        }
    }

    /**
     * Returns null unless the low 7 bits of the first byte are 0x01. Both 0x01 and 0x81 match. The
     * lock ID part may be empty.
     */
    private byte[][] getTapkeyLockData(byte[] dataBuffer)
    {
        byte[][] ret = new byte[2][];

        ByteBuffer data = ByteBuffer.wrap(dataBuffer);

        /*
        Value must be an int 8 bit, starting at offset 0. Also the highest bit indicates whether
        the lock id in the advertising is incomplete or already complete.
         */
        byte header = data.get();

        /*
        Compare message data object ID ...
         */
        if ((header & 0x7F) == 0x01) {

            /*
            Keep the header byte (including the completeness bit) and the lock ID following it.
             */
            ret[0] = new byte[]{header};
            ret[1] = new byte[data.remaining()];
            data.get(ret[1]);
            return ret;
        }

        return null;
    }

    private boolean isLockIdComplete(byte[] flags) {
        if (flags == null || flags.length == 0) {
            throw new IllegalArgumentException();
        }

        // A clear high bit means the ID is complete. For example, header 0x01 means complete and
        // 0x81 means incomplete.
        return ((flags[0] & 0x80) == 0);
    }

    private static boolean containsAtByteOffset(String hex, String part) {
        for (int i = hex.indexOf(part); i >= 0; i = hex.indexOf(part, i + 1)) {
            if (i % 2 == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets a {@link BleLock} instance corresponding to the device
     * having the given <code>lockId</code>.
     *
     * @param base64LockId One lock identifier.
     * @return The corresponding lock, or <code>null</code> if none has been found.
     */
    @Override
    public BleLock getLock(@Nullable String base64LockId) {
        if (base64LockId == null) {
            return null;
        }

        byte[] lockId = Base64.decode(base64LockId, Base64.DEFAULT);
        return getLock(lockId);
    }

    /**
     * Gets a {@link BleLock} instance corresponding to the device
     * having the given <code>lockId</code>.
     *
     * @param lockId One lock identifier.
     * @return The corresponding lock, or <code>null</code> if none has been found.
     */
    @Override
    public BleLock getLock(@Nullable byte[] lockId) {
        if (lockId == null) {
            return null;
        }

        /*
        It's a bit weird... E.g., if lockId A's complete representation is a1:a2:a3:a4:a5:a6, and
        lockId B's incomplete representation is a2:a3, it would be a correct match.
         */
        String lockIdHex = CodecUtils.toHex(lockId);

        Map<String, BleLock> discoveredLocks = getLocks();
        for (BleLock discoveredLock : discoveredLocks.values()) {
            // Matching is a substring test on hex strings, and the first hit in map order wins. An
            // advertised ID that is empty matches every query.
            if (containsAtByteOffset(lockIdHex, CodecUtils.toHex(discoveredLock.getIncompleteLockId()))
                    ) {
                return discoveredLock;
            }
        }

        return null;
    }

    /**
     * Gets a Map of all currently visible locks.
     * It only contains nearby Tapkey locks discovered through the scan
     * triggered by {@link #startForegroundScan()}.
     *
     * @return A Map whose keys consist of the lock's bluetooth addresses,
     * and whose values are the corresponding lock objects.
     */
    @Override
    public Map<String, BleLock> getLocks() {
        return expiringMap.asMap();
    }

    /**
     * Gets an observable collection object through which changes performed on the change set of discovered
     * locks can be observed.
     */
    @Override
    public Observable<Map<String, BleLock>> getLocksChangedObservable() {
        return locksChangedObservable;
    }

    /**
     * Checks if a lock having the given ID is in foreground range.
     *
     * @param lockId Specifies the lock's ID.
     * @return True, of the given lock is in foreground range.
     */
    @Override
    public boolean isLockNearby(@Nullable String lockId) {
        // Integer.MIN_VALUE lets any RSSI pass, so only the ID match counts.
        return isLockNearby(lockId, Integer.MIN_VALUE);
    }

    /**
     * Checks if a lock having the given ID is in the given foreground range.
     *
     * @param lockId                   Specifies the lock's ID.
     * @param minimumRssi              The lowest signal strength (RSSI) that counts as nearby.
     * @return True, of the given lock is in the given foreground range.
     */
    @Override
    public boolean isLockNearby(@Nullable String lockId, int minimumRssi) {

        if (lockId == null) {
            return false;
        }

        byte[] lockIdBytes = Base64.decode(lockId, Base64.DEFAULT);
        return isLockNearby(lockIdBytes, minimumRssi);
    }

    /**
     * Checks if a lock having the given ID is in foreground range.
     *
     * @param lockId Specifies the lock's ID.
     * @return True, of the given lock is in foreground range.
     */
    @Override
    public boolean isLockNearby(@Nullable byte[] lockId) {
        return isLockNearby(lockId, Integer.MIN_VALUE);
    }

    /**
     * Checks if a lock having the given ID is in the given foreground range.
     *
     * @param lockId                   Specifies the lock's ID.
     * @param minimumRssi              The lowest signal strength (RSSI) that counts as nearby.
     * @return True, of the given lock is in the given foreground range.
     */
    @Override
    public boolean isLockNearby(@Nullable byte[] lockId, int minimumRssi) {
        if (lockId == null) {
            return false;
        }

        String lockIdHex = CodecUtils.toHex(lockId);

        Map<String, BleLock> discoveredLocks = getLocks();
        for (BleLock discoveredLock : discoveredLocks.values()) {
            if (containsAtByteOffset(lockIdHex, CodecUtils.toHex(discoveredLock.getIncompleteLockId()))
                    && discoveredLock.getRssi() >= minimumRssi) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a foreground scan.
     * As long as returned {@link ObserverRegistration} object
     * isn't unsubscribed, the discovery of lock devices
     * in close proximity is performed.
     * Once unsubscribed, any foreground scan activities are stopped.
     */
    @RequiresPermission(allOf = {"android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH", "android.permission.ACCESS_COARSE_LOCATION"})
    @Override
    public ObserverRegistration startForegroundScan() {

        if (DEBUG) {
            Log.d(TAG, "start foreground scanning");
        }

        /*
        Unsubscribe in case there's an active scan.
         */
        if (currentScanRegistration != null) {
            // Closing the previous handle stops its scan and also clears the discovered locks.
            currentScanRegistration.close();
            currentScanRegistration = null;
        }

        BleScanner scanner = helper.createScanner(serviceUUID);

        if (scanner == null) {

            /*
            Can't start scanning. E.g. bluetooth adapter was null or not
            enabled
             */
            Log.e(TAG, "Can't start scanning. bluetooth adapter was null or not enabled");
            // Returns a no-op handle, so callers can close it the same way as a real scan.
            return () -> {
            };
        }

        /*
        Start the new scan.
         */
        final ObserverRegistration theScan = new BleScannerCallbackTypeNormalizer(scanner).scan(
                new BleScanner.ScanResultCallback() {

                    // Lost devices are not removed here. Locks leave the map only by expiry or
                    // when the scan is closed.
                    @Override
                    public void onDeviceLost(String deviceAddress) {
                    }

                    @Override
                    public void onScanResult(
                            GenericScanResult result,
                            BleScanner.CallbackType callbackType) {
                        // Every callback type is treated as a fresh discovery.
                        discoveredBleDevice(result);
                    }
                });
        currentScanRegistration = theScan;

        /*
        Store the scan registration and return a separate handle.
         */
        return currentScanRegistration = new ObserverRegistration() {
            @Override
            public void close() {

                /*
                Unregister current scan.
                 */
                if (currentScanRegistration == this) {
                    currentScanRegistration = null;
                }
                theScan.close();

                /*
                Clear the locks map.
                 */
                expiringMap.clear();
            }
        };
    }

}
