package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/** A BLE peripheral as the SDK talks to it, apart from the platform's GATT classes. */
public interface GenericAsyncBluetoothDevice {

    enum ConnectionPriority {
        High,
        Medium,
        Low
    }

    Promise<Void> connectAsync();

    Promise<Void> disconnectAsync();

    Promise<Void> discoverServicesAsync();

    /** Makes the device send changes of the characteristic, which then come on getOnCharacteristicChanged. */
    Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic);

    Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged();

    Observable<Void> getOnConnectionLost();

    Observable<Integer> getOnMtuSizeChanged();

    /** Null until the services are discovered, or if the device has no such service. */
    GenericBluetoothGattService getService(String serviceUuid);

    Promise<Void> requestConnectionPriorityAsync(ConnectionPriority priority);

    Promise<Integer> requestMtuAsync(int mtuSize);

    Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic);
}
