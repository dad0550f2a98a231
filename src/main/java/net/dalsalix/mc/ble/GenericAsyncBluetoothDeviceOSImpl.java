/*
 * Adapts an AsyncBluetoothDevice plus an Android Context to the GenericAsyncBluetoothDevice
 * interface. Connection, discovery, MTU and write calls are passed to the inner device.
 * Characteristics leave this class wrapped in GenericBluetoothGattCharacteristicOSImpl and are
 * unwrapped by cast when they come back, so only characteristics produced here may be passed in.
 * The inner device's connection-state and characteristic events are exposed again as observables
 * that the constructor builds once.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.ObservableAdapter;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GenericAsyncBluetoothDeviceOSImpl implements GenericAsyncBluetoothDevice
{
    /**
     * Handed to the inner device on every connectAsync call; no other method uses it.
     */
    private final Context context;

    private final AsyncBluetoothDevice inner;


    public GenericAsyncBluetoothDeviceOSImpl(Context context, AsyncBluetoothDevice inner)
    {
        this.context = context;
        this.inner = inner;

        this.onConnectionLost = new ObservableAdapter<>(this.inner.getOnConnectionStateChanged(),
                connectionState ->
                {
                    // Maps each state change: STATE_CONNECTED gives null and any other state gives
                    // an empty Holder, so the adapter gets a value for every state except
                    // connected.
                    switch (connectionState)
                    {
                        case BluetoothProfile.STATE_CONNECTED:
                            return null;

                        default:
                            return new Holder<>();
                    }
                });

        // Each event wraps the raw Android characteristic in a new adapter object, so subscribers
        // never see the Android type.
        this.onCharacteristicChanged = new ObservableAdapter<>(this.inner.getOnCharacteristicChanged(),
                characteristic -> new Holder<>(new GenericBluetoothGattCharacteristicOSImpl(characteristic)));
    }

    private final Observable<Void> onConnectionLost;
    private final Observable<GenericBluetoothGattCharacteristic> onCharacteristicChanged;


    @RequiresPermission(Manifest.permission.BLUETOOTH)
    @Override
    public Promise<Void> connectAsync()
    {
        return this.inner.connectAsync(this.context);
    }

    @Override
    public Promise<Void> disconnectAsync()
    {
        return this.inner.disconnectAsync();
    }

    @Override
    public Promise<Void> discoverServicesAsync()
    {
        return this.inner.discoverServicesAsync();
    }

    @Override
    public Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic)
    {
        try
        {
            // Throws ClassCastException for a characteristic not made by this class; the catch
            // below turns that into a failed promise.
            BluetoothGattCharacteristic characteristicOS = ((GenericBluetoothGattCharacteristicOSImpl)characteristic).getInner();
            // The client characteristic configuration descriptor switches notifications on; when
            // it is absent, setValue throws and the promise fails.
            BluetoothGattDescriptor descriptor = characteristicOS.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // The value must be stored on the descriptor before the write, because
            // writeDescriptorAsync sends whatever value the descriptor holds.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // Enables local delivery of notifications for this characteristic, while the
            // descriptor write asks the remote device to send them; both are needed.
            this.inner.getGatt().setCharacteristicNotification(characteristicOS, true);

            return this.inner.writeDescriptorAsync(descriptor);
        }
        catch (Exception e)
        {
            return Async.PromiseFromException(e);
        }
    }

    @Override
    public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged()
    {
        return this.onCharacteristicChanged;
    }

    @Override
    public Observable<Void> getOnConnectionLost()
    {
        return this.onConnectionLost;
    }

    @Override
    public Observable<Integer> getOnMtuSizeChanged()
    {
        return this.inner.getOnMtuSizeChanged();
    }

    @Override
    public GenericBluetoothGattService getService(String serviceUuid)
    {
        // BluetoothGatt lists only services found by discovery, so this gives null until
        // discoverServicesAsync has completed. A malformed UUID string throws here instead of
        // returning null.
        BluetoothGattService service = this.inner.getGatt().getService(UUID.fromString(serviceUuid));

        if (service == null)
        {
            return null;
        }

        // The anonymous service captures the Android service, so each lookup is immediate and its
        // promise just carries the result.
        return new GenericBluetoothGattService()
        {
            @Override
            public Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String characteristicUuid)
            {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));

                if (characteristic == null)
                {
                    return Async.PromiseFromResult(null);
                }
                else
                {
                    return Async.PromiseFromResult(new GenericBluetoothGattCharacteristicOSImpl(characteristic));
                }
            }

            @Override
            public Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(String[] characteristicUuids)
            {
                // Starts the chain from a resolved promise so that every lookup can be appended
                // the same way; with an empty array the result is an empty map.
                Promise<Void> chained = Async.PromiseFromResult(null);

                Map<String, GenericBluetoothGattCharacteristic> map = new HashMap<>();

                // Look up the characteristics one after another, collecting those that exist.
                for (String uuid : characteristicUuids)
                {
                    // Each step starts only after the previous one completes, so the shared map is
                    // filled one entry at a time. For ids A and B where only A exists, the result
                    // holds just A; a repeated id leaves a single entry.
                    chained = chained.continueAsyncOnUi(x ->
                    {
                        return this.getCharacteristicAsync(uuid).continueOnUi(characteristic ->
                        {
                            if (characteristic != null)
                            {
                                map.put(uuid, characteristic);
                            }

                            return null;
                        });
                    });
                }

                return chained.continueOnUi(x -> map);
            }
        };
    }

    @Override
    public Promise<Void> requestConnectionPriorityAsync(ConnectionPriority priority)
    {
        // Connection priority needs Lollipop; older systems get Async.first() and the inner device
        // is never called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return Async.first();
        }
        else
        {
            // The translation runs inside the promise chain, then the platform constant goes to
            // the inner device, and asVoid drops its result.
            return Async
                    .first(() -> this.translateConnectionPriority(priority))
                    .continueAsyncOnUi(this.inner::requestConnectionPriorityAsync)
                    .asVoid();
        }
    }

    @Override
    public Promise<Integer> requestMtuAsync(int mtuSize)
    {
        return this.inner.requestMtuAsync(mtuSize);
    }

    @Override
    public Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic)
    {
        // The cast is outside any try, so a characteristic not made by this class throws here
        // instead of giving a failed promise.
        return this.inner.writeCharacteristicAsync(((GenericBluetoothGattCharacteristicOSImpl) characteristic).getInner());
    }

    /**
     * Maps High, Medium and Low to the platform's high, balanced and low-power constants; any
     * other value throws UnsupportedOperationException.
     */
    private int translateConnectionPriority(ConnectionPriority priority)
    {
        switch (priority)
        {
            case High:
                return BluetoothGatt.CONNECTION_PRIORITY_HIGH;

            case Medium:
                return BluetoothGatt.CONNECTION_PRIORITY_BALANCED;

            case Low:
                return BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;

            default:
                throw new UnsupportedOperationException();
        }
    }
}
