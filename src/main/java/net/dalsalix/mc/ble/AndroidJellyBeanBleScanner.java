/*
 * Scanner for API level 18 and above that uses BluetoothAdapter.startLeScan and stopLeScan with a
 * LeScanCallback. Every scan record that is not empty is reported as an AllMatches result, and
 * device-lost events are never reported. The base class calls startScanning and stopScanning as
 * scans begin, end or Bluetooth changes state.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import java.util.UUID;

import net.dalsalix.mc.utils.Log;

/**
 * Android BLE scanner implementation using {@link BluetoothAdapter.LeScanCallback}, for API level 18 and above.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AndroidJellyBeanBleScanner extends AndroidBleScanner {

    private static final String TAG = AndroidJellyBeanBleScanner.class.getSimpleName();
    /**
     * Holds the registered callback so stopLeScan receives the same instance that startLeScan
     * registered.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;

    /**
     * Constructs a new instance of {@link AndroidJellyBeanBleScanner}.
     *
     * @param context          The app's context.
     * @param bluetoothManager The app's bluetooth manager.
     * @param serviceUUID      The uuid of the service we want to scan for
     */
    public AndroidJellyBeanBleScanner(
            @NonNull final Context context,
            @NonNull final BluetoothManager bluetoothManager,
            @NonNull final UUID serviceUUID) {
        super(context, bluetoothManager, serviceUUID);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    protected void startScanning(@NonNull final ScanResultCallback scanResultCallback) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        // Without an adapter both methods return silently, and no scan is started.
        if (null == bluetoothAdapter) {
            return;
        }

        // Any earlier callback is stopped first, so two callbacks never run at the same time.
        if (scanCallback != null) {
            stopScanning();
            scanCallback = null;
        }

        scanCallback = (devices, rssi, scanRecord) -> {
            // Null or zero-length scan records are dropped, so every reported result carries
            // record bytes.
            if (scanRecord != null && scanRecord.length != 0) {
                scanResultCallback.onScanResult(new GenericScanResultImpl(devices.getAddress(), rssi, scanRecord), CallbackType.AllMatches);
            }
        };

        bluetoothAdapter.startLeScan(scanCallback);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    @Override
    protected void stopScanning() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        if (null == bluetoothAdapter) {
            return;
        }

        try {
            // Failures to stop are logged at debug level and swallowed, so stopScanning does not
            // throw into the base class's stop chain.
            bluetoothAdapter.stopLeScan(scanCallback);
        } catch (Exception e) {
            Log.d(TAG, "Couldn't stop scanning.", e);
        }
    }
}
