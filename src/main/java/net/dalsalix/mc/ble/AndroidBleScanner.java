/*
 * Base class that runs one BLE scan at a time per instance, with subclasses supplying
 * startScanning and stopScanning. scan chains each new scan onto the previous scan's promise. The
 * chained scanAsync registers a receiver that stops scanning when Bluetooth turns off and restarts
 * it when Bluetooth comes back on. It then waits until the cancellation token fires, stops
 * scanning and unregisters the receiver. A non-null currentScanCancellationToken marks a requested
 * scan, and the returned registration cancels it.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenSource;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.UUID;

import net.dalsalix.mc.utils.Log;

/**
 * Base Android BLE scanner implementation.
 */
public abstract class AndroidBleScanner implements BleScanner {
    private static final String TAG = AndroidBleScanner.class.getSimpleName();
    /**
     * Static, so one call to enableDebugLogging switches verbose logging for every instance; it
     * gates only the Log.d calls in the state receiver.
     */
    private static boolean DEBUG;
    private final Context context;
    private final BluetoothManager bluetoothManager;
    private final UUID serviceUUID;
    /**
     * Tail of the scan chain; each new scan is appended to it, so it starts only after the
     * previous scan's stop and unregister steps have run.
     */
    private Promise<Void> currentScan;
    /**
     * Non-null from a scan call until its registration is cancelled or the call fails; scan
     * refuses to start while it is set.
     */
    private CancellationToken currentScanCancellationToken;

    /**
     * Constructs a new instance of {@link AndroidBleScanner}.
     *
     * @param context          The app's context.
     * @param bluetoothManager The app's bluetooth manager.
     * @param serviceUUID      The uuid of the service we want to scan for
     */
    public AndroidBleScanner(
            @NonNull final Context context,
            @NonNull final BluetoothManager bluetoothManager,
            @NonNull final UUID serviceUUID) {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.serviceUUID = serviceUUID;
    }

    // A setter for debugging.
    public static void enableDebugLogging(final boolean debugEnabled) {
        DEBUG = debugEnabled;
    }

    @NonNull
    Context getContext() {
        return context;
    }

    @NonNull
    UUID getServiceUuid() {
        return serviceUUID;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    protected abstract void startScanning(@NonNull final ScanResultCallback scanResultCallback);

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    protected abstract void stopScanning();

    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH})
    private Promise<Void> scanAsync(@NonNull final ScanResultCallback scanResultCallback, @NonNull final CancellationToken cancellationToken) {

        // broadcast receiver to get informed when bluetooth state is changed
        final BroadcastReceiver bluetoothScanningBroadcastReceiver = new BroadcastReceiver() {

            @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing EXTRA_STATE yields ERROR, which matches no case and is ignored.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {

                        case BluetoothAdapter.STATE_OFF:
                            // bluetooth was disabled
                            if (DEBUG) {
                                Log.d(getTag(), "Bluetooth is off now");
                            }
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (DEBUG) {
                                Log.d(getTag(), "Turning Bluetooth off");
                            }
                            // Scanning is stopped while the adapter is still turning off, before
                            // it reaches STATE_OFF.
                            stopScanning();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            if (DEBUG) {
                                Log.d(getTag(), "Bluetooth is on now");
                            }
                            // Restarts with the same callback, so a scan survives Bluetooth being
                            // switched off and on again.
                            startScanning(scanResultCallback);
                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            if (DEBUG) {
                                Log.d(getTag(), "Turning Bluetooth on now");
                            }
                            break;
                    }
                }
            }
        };

        return Async.first(() -> {
            // The receiver is registered even when the adapter is missing or off, so scanning
            // begins later on STATE_ON.
            context.registerReceiver(bluetoothScanningBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
                startScanning(scanResultCallback);
            }
        }).continueAsyncOnUi(x -> {
            final PromiseSource<Void> source = new PromiseSource<>();
            // This promise completes only when the token is cancelled, which keeps the scan open
            // until then.
            cancellationToken.register(() -> source.setResult(null));

            return source.getPromise();
        }).<Void>continueOnUi(x -> {
            stopScanning();
            return null;
        }).finallyOnUi(() -> {
            // Runs even when an earlier step failed, so the receiver is always unregistered.
            context.unregisterReceiver(bluetoothScanningBroadcastReceiver);
        }).catchOnUi(exception -> {
            // Errors are logged and swallowed, so the chain resolves and a later scan can still
            // run after it.
            Log.e(TAG, "Error on scanning for bluetooth devices.", exception);
            return null;
        });
    }

    @NonNull
    static String getTag() {
        return TAG;
    }

    BluetoothAdapter getBluetoothAdapter() {
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * Starts scanning for BLE enabled devices.
     *
     * @param scanResultCallback Callback function getting called immediately when ble devices were
     *                           found.
     * @return A handler that allows to stop scanning anytime.
     */
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH})
    @Override
    public ObserverRegistration scan(@NonNull final ScanResultCallback scanResultCallback) {
        // A second scan call before the first registration is cancelled throws instead of starting
        // a parallel scan.
        if (currentScanCancellationToken != null) {
            throw new IllegalStateException("already scanning");
        }

        final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
        currentScanCancellationToken = cancellationTokenSource.getToken();

        try {
            // Example: on the first call currentScan is null, so the chain starts from
            // Async.first(); on a later call it waits for the previous scan, with any failure of
            // that scan turned into null.
            currentScan = (currentScan == null
                    ? Async.first()
                    // the previous scan may have failed, for example because Bluetooth needs to be turned on
                    // or because user permission is needed at run time.
                    // these errors are ignored, so that the current scan can start
                    : currentScan.<Void>catchOnUi(e -> null))
                    .continueAsyncOnUi(x -> scanAsync(scanResultCallback, cancellationTokenSource.getToken()));
            currentScan.conclude();
        } catch (Exception e) {
            // Cancels the new token and clears the field, so a failed start does not leave the
            // scanner stuck in "already scanning", and then rethrows.
            cancellationTokenSource.requestCancellation();
            currentScanCancellationToken = null;
            throw (e);
        }

        return () -> {
            cancellationTokenSource.requestCancellation();
            // The field is cleared only if it still holds this scan's token, so cancelling an
            // older registration does not clear a newer scan's token.
            if (currentScanCancellationToken == cancellationTokenSource.getToken()) {
                currentScanCancellationToken = null;
            }
        };
    }
}
