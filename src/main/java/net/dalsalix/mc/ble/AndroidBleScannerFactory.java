package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import java.util.UUID;

/**
 * A factory for creating {@link BleScanner} instances.
 */
public class AndroidBleScannerFactory implements BleScannerFactory {

    private final Context context;
    private final UUID serviceUUID;

    /**
     * Constructs a new instance of {@link AndroidBleScannerFactory}.
     *
     * @param context     The application's context.
     * @param serviceUUID The uuid of the service we want to scan for
     */
    public AndroidBleScannerFactory(final Context context, UUID serviceUUID) {
        this.context = context;
        this.serviceUUID = serviceUUID;
    }

    /**
     * Builds a new {@link BleScanner} instance.
     *
     * @return The scanner instance.
     */
    @Override
    public BleScanner build() {

        BleScanner bleScannerInstance = null;
        final BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager == null) {
            // BLE is not supported on this device.
            return bleScannerInstance;
        }

        // API 21 and above scan with a service uuid filter. API 18 to 20 report every device,
        // unfiltered.
        if (Build.VERSION.SDK_INT >= 21) {
            bleScannerInstance = new AndroidDefaultBleScanner(context, bluetoothManager, serviceUUID);
        } else if (Build.VERSION.SDK_INT >= 18) {
            bleScannerInstance = new AndroidJellyBeanBleScanner(context, bluetoothManager, serviceUUID);
        }

        return bleScannerInstance;
    }
}
