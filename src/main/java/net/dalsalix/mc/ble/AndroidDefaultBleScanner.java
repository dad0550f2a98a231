package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;

import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dalsalix.mc.utils.Log;

/**
 * Android BLE scanner implementation using {@link BluetoothLeScanner}, for API level 21 and above.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AndroidDefaultBleScanner extends AndroidBleScanner {

    private static final String TAG = AndroidDefaultBleScanner.class.getSimpleName();
    private static boolean DEBUG;
    private ScanCallback scanCallback;
    /**
     * Addresses seen as first matches, each with the callback to notify. stopScanning drains this
     * map, so each address gets one onDeviceLost even without a MATCH_LOST event.
     */
    private Map<String, ScanResultCallback> discoveredDeviceAddressesWaitingForLostEvent;

    /**
     * Constructs a new instance of {@link AndroidDefaultBleScanner}.
     *
     * @param context          The app's context.
     * @param bluetoothManager The app's bluetooth manager.
     * @param serviceUUID      The uuid of the service we want to scan for
     */
    public AndroidDefaultBleScanner(
            @NonNull final Context context,
            @NonNull final BluetoothManager bluetoothManager,
            @NonNull final UUID serviceUUID) {
        super(context, bluetoothManager, serviceUUID);
        this.discoveredDeviceAddressesWaitingForLostEvent = new HashMap<>();
    }

    @NonNull
    private ScanSettings buildScanSettings() {
        // No callback type is set, so the platform default CALLBACK_TYPE_ALL_MATCHES applies.
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
    }

    @Nullable
    private BluetoothLeScanner getBluetoothLeScanner() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        return (bluetoothAdapter != null) ? bluetoothAdapter.getBluetoothLeScanner() : null;
    }

    @NonNull
    private CallbackType translateCallbackType(final int callbackType) {
        // A first match maps to FirstAndLastMatch because a lost event is reported for it later.
        // MATCH_LOST is handled before this is called, so it would throw here.
        switch (callbackType) {
            case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                return CallbackType.AllMatches;

            case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                return CallbackType.FirstAndLastMatch;

            default:
                throw new UnsupportedOperationException("Unexpected callback type " + callbackType);
        }
    }

    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION})
    @Override
    protected void startScanning(@NonNull final ScanResultCallback scanResultCallback) {
        ScanSettings scanSettings = buildScanSettings();
        // restrict scanning to devices advertising the service uuid
        List<ScanFilter> scanFilters = Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(getServiceUuid())).build());
        // On API 23 and above, scanning without coarse location permission fails with a
        // PermissionDenied TkException thrown to the caller.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // If we dont have sufficient location permissions, we cannot scan for BLE devices.
                throw new TkException(new TkErrorDescriptor("PermissionDenied", "Permission ACCESS_COARSE_LOCATION is required", null));
            }
        }

        BluetoothLeScanner scanner = getBluetoothLeScanner();
        if (scanner == null) {
            Log.i(TAG, "Couldn't get BluetoothLeScanner");
            return;
        }

        // Stopping the previous callback also reports its pending lost devices, and it leaves only
        // one callback registered.
        if (scanCallback != null) {
            stopScanning();
            scanCallback = null;
        }

        scanCallback = new ScanCallback() {

            @Override
            public void onBatchScanResults(final List<ScanResult> results) {
                super.onBatchScanResults(results);
                // Not used, here to detect if this method is used at all.
                Log.w(TAG, "onBatchScanResults");
            }

            @Override
            public void onScanFailed(final int errorCode) {
                super.onScanFailed(errorCode);
                Log.w(TAG, "Scanning failed with error code " + errorCode + ".");
            }

            @Override
            public void onScanResult(final int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);

                if (result == null) {
                    if (DEBUG) {
                        Log.d(TAG, "scan result was null");
                    }
                    return;
                }

                BluetoothDevice device = result.getDevice();

                // A LOST message is reported as lost device; first matches are remembered, so that they
                // can be reported as lost when scanning stops. Other unknown callback types are ignored.
                if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                    final String deviceAddress = result.getDevice().getAddress();
                    // This removes the address
                    // - if it was never put in (as would be the case if an existing callback was re-used)
                    //   or
                    // - if the item was already enumerated once (as would be the case only if a new callback was used, since the addresses are not removed otherwise)
                    discoveredDeviceAddressesWaitingForLostEvent.remove(deviceAddress);

                    // Reported even if the address was never stored as a first match.
                    scanResultCallback.onDeviceLost(deviceAddress);
                    return;
                } else if (callbackType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) {
                    // Remember to inform once that the object is lost
                    discoveredDeviceAddressesWaitingForLostEvent.put(result.getDevice().getAddress(), scanResultCallback);
                } else if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                    return;
                }

                ScanRecord scanRecord = result.getScanRecord();

                if (device != null && scanRecord != null) {
                    scanResultCallback.onScanResult(new GenericScanResultImpl(device.getAddress(), result.getRssi(), scanRecord.getBytes()),
                            translateCallbackType(callbackType));
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "device or scanRecord was null");
                    }
                }
            }
        };

        scanner.startScan(scanFilters, scanSettings, scanCallback);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    protected void stopScanning() {
        BluetoothLeScanner scanner = getBluetoothLeScanner();

        // With no scanner, pending lost events stay in the map and the callback is kept for a
        // later stop.
        if (scanner == null) {
            Log.i(TAG, "Couldn't get BluetoothLeScanner");
            return;
        }

        // The finally block stops the platform scan even if a lost-device callback throws. The map
        // is cleared only when all the callbacks succeed.
        try {
            for (Map.Entry<String, ScanResultCallback> entry : discoveredDeviceAddressesWaitingForLostEvent.entrySet()) {
                entry.getValue().onDeviceLost(entry.getKey());
            }
            discoveredDeviceAddressesWaitingForLostEvent.clear();
        } finally {
            if (scanCallback != null) {
                try {
                    scanner.stopScan(scanCallback);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't stop scanning.", e);
                }
                // Reset even if stopScan threw, so the next startScanning registers a fresh
                // callback.
                scanCallback = null;
            }
        }
    }
}
