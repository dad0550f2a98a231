/*
 * Declares how callers query Bluetooth LE support and adapter state, subscribe to state changes,
 * learn whether scanning needs location access, and open the system Bluetooth settings;
 * bluetoothStateChanged is the refresh entry point.
 */
package net.dalsalix.mc.manager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.model.BluetoothState;

public interface BluetoothStateHelper {

    boolean isBleSupported();

    Observable<BluetoothState> observerBluetoothState();

    @NonNull
    Boolean locationForScanNeeded();

    BluetoothState getBluetoothState();

    void bluetoothStateChanged();

    @NonNull
    Boolean canGoToBluetoothSettings();

    @SuppressWarnings("SameReturnValue")
    @Nullable
    Void goToBluetoothSettings();
}
