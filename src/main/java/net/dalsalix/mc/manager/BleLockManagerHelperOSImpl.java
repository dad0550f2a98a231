package net.dalsalix.mc.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

import net.dalsalix.mc.ble.AndroidBleScannerFactory;
import net.dalsalix.mc.ble.AsyncBluetoothDeviceOSImpl;
import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDeviceOSImpl;

/** The BLE helper over Android's BluetoothManager. */
public class BleLockManagerHelperOSImpl implements BleLockManagerHelper {

    private final Context context;

    public BleLockManagerHelperOSImpl(Context context) {
        this.context = context;
    }

    @Override
    public BleScanner createScanner(String serviceUuid) {
        return new AndroidBleScannerFactory(context, UUID.fromString(serviceUuid)).build();
    }

    @Override
    public GenericAsyncBluetoothDevice getGenericAsyncBluetoothDeviceByAddress(String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null)
            return null;
        return new GenericAsyncBluetoothDeviceOSImpl(context, new AsyncBluetoothDeviceOSImpl(adapter.getRemoteDevice(address)));
    }
}
