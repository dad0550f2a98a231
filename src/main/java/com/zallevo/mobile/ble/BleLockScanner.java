/*
 * An interface for tracking BLE locks within reach. It starts a foreground scan whose returned
 * registration controls it, answers lookups and proximity checks by lock id as a String or a byte
 * array (optionally with an RSSI floor), and publishes the full id-to-lock map through an
 * observable on every change.
 */
package com.zallevo.mobile.ble;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.Map;

/**
 * Keeps track of the locks that are in BLE reach.
 */
public interface BleLockScanner {

    /**
     * Starts actively scanning for new BLE locks.
     *
     * @return Observer registration.
     */
    @RequiresPermission(allOf = {
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    })
    ObserverRegistration startForegroundScan();

    /**
     * Each query exists in a String and a byte[] id form; how the two forms map onto the same map
     * key is up to the implementation.
     */
    boolean isLockNearby(final String lockId);

    boolean isLockNearby(final byte[] lockId);

    boolean isLockNearby(final String lockId, int minimumRssi);

    boolean isLockNearby(final byte[] lockId, int minimumRssi);

    BleLock getLock(String lockId);

    BleLock getLock(byte[] lockId);

    Observable<Map<String, BleLock>> getLocksChangedObservable();

    Map<String, BleLock> getLocks();
}
