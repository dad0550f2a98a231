/*
 * Derives one of three Bluetooth states from BLE feature support and adapter enablement, caches
 * it, and pushes each result to observers. The constructor resolves the adapter once and computes
 * the first state. Nothing in this class re-reads the adapter by itself, so the state stays stale
 * until bluetoothStateChanged is called again.
 */
package net.dalsalix.mc.manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.model.BluetoothState;
import net.dalsalix.mc.utils.ObserverSubject;

public class BluetoothStateHelperImpl implements BluetoothStateHelper {

    private final Context context;
    private final boolean supportBLE;

    private BluetoothAdapter bluetoothAdapter;

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public BluetoothStateHelperImpl(Context context) {
        this.context = context;

        supportBLE = context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // Without BLE, or below JELLY_BEAN_MR2, the adapter stays null, which
        // bluetoothStateChanged reports as NO_BLE or BLUETOOTH_DISABLED.
        if (supportBLE) {
            /*
            Obtain the adapter in the way fitting the Android version.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                // getSystemService can return null, and that also leaves the adapter null.
                bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            }
        }

        // Field initializers run before the constructor body, so the observer subject declared
        // further down already exists when this call notifies through it.
        bluetoothStateChanged();
    }

    private final ObserverSubject<BluetoothState> bluetoothStateObserverSubject =
            new ObserverSubject<>();

    @Nullable
    private BluetoothState bluetoothState;

    protected void setBluetoothState(BluetoothState bluetoothState) {
        this.bluetoothState = bluetoothState;
        // Observers are invoked on every call, even when the state has not changed.
        bluetoothStateObserverSubject.invoke(bluetoothState);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    @Override
    public void bluetoothStateChanged() {
        BluetoothState bluetoothState;

        // Missing BLE support wins over the adapter check, so a device without BLE always reports
        // NO_BLE.
        if (!supportBLE) {
            bluetoothState = BluetoothState.NO_BLE;
        }
        else if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            bluetoothState = BluetoothState.BLUETOOTH_DISABLED;
        }
        else {
            bluetoothState = BluetoothState.BLUETOOTH_ENABLED;
        }

        setBluetoothState(bluetoothState);
    }

    @NonNull
    @Override
    public Boolean canGoToBluetoothSettings() {
        return true;
    }

    @Nullable
    @Override
    public BluetoothState getBluetoothState() {
        return bluetoothState;
    }

    @SuppressWarnings("SameReturnValue")
    @Nullable
    @Override
    public Void goToBluetoothSettings() {
        // Take the user to the device settings.
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // NEW_TASK is required because the activity is started from a Context that may not be an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);

        return null;
    }

    @Override
    public boolean isBleSupported() {
        return supportBLE;
    }

    @NonNull
    @Override
    public Boolean locationForScanNeeded() {

        // True on API 23 and later, where BLE scans need location permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public Observable<BluetoothState> observerBluetoothState() {
        return bluetoothStateObserverSubject.getObservable();
    }
}
