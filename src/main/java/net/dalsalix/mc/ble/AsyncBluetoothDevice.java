package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/**
 * An asynchronous Bluetooth device API.
 */
public interface AsyncBluetoothDevice {

    /**
     * Connects to the device.
     *
     * @return A promise that completes when the device was successfully connected.
     */
    @RequiresPermission(Manifest.permission.BLUETOOTH)
    Promise<Void> connectAsync(@NonNull final Context context);

    /**
     * Disconnects from the device.
     *
     * @return A promise that completes when the device was disconnected.
     */
    Promise<Void> disconnectAsync();

    /**
     * Emits a characteristic each time the device reports a change to it.
     */
    Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged();

    Observable<Integer> getOnConnectionStateChanged();

    Observable<Integer> getOnMtuSizeChanged();

    /**
     * The underlying BluetoothGatt. Calls made on it directly are not tracked by the promises of
     * this interface.
     */
    BluetoothGatt getGatt();

    /**
     * Discovers services on the device.
     *
     * @return A promise that completes when all services have been discovered.
     */
    Promise<Void> discoverServicesAsync();

    /**
     * Reads a characteristic from the device.
     *
     * @param characteristic The characteristic instance.
     * @return A promise yielding the characteristic after its value has been read.
     */
    Promise<BluetoothGattCharacteristic> readCharacteristicAsync(@NonNull final BluetoothGattCharacteristic characteristic);

    /**
     * Writes a characteristic to the device.
     *
     * @param characteristic The characteristic to write.
     * @return A promise that completes once the characteristic has been written to the device.
     */
    Promise<Void> writeCharacteristicAsync(@NonNull final BluetoothGattCharacteristic characteristic);

    /**
     * Request to read the value of the given descriptor
     *
     * @param descriptor Descriptor to read
     * @return A Promise yielding the read value.
     */
    Promise<BluetoothGattDescriptor> readDescriptorAsync(@NonNull final BluetoothGattDescriptor descriptor);

    /**
     * Request to write the value of the given descriptor
     *
     * @param descriptor Descriptor to write
     * @return A Promise that is resolved upon success of the requested write.
     */
    Promise<Void> writeDescriptorAsync(@NonNull final BluetoothGattDescriptor descriptor);

    /**
     * Requests an MTU change setting.
     *
     * @param mtu The desired MTU.
     * @return A Promise with the new MTU size.
     */
    Promise<Integer> requestMtuAsync(final int mtu);

    /**
     * Requests a connection priority for this device
     *
     * @param connectionPriority The requested priority.
     * @return A promise with the result of the request.
     */
    @RequiresApi(21)
    Promise<Boolean> requestConnectionPriorityAsync(final int connectionPriority);

}
