package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.Observable;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.dalsalix.mc.utils.ObserverSubject;

/**
 * AsyncBluetoothDevice over Android's BluetoothGatt: each operation starts the GATT call and its
 * promise completes from the matching BluetoothGattCallback event; a status other than
 * GATT_SUCCESS, a call the stack refuses, or a lost connection fails it with an IOException.
 * One operation of each kind may be pending at a time.
 */
public class AsyncBluetoothDeviceOSImpl implements AsyncBluetoothDevice {

    private final BluetoothDevice device;
    private final ObserverSubject<BluetoothGattCharacteristic> onCharacteristicChanged = new ObserverSubject<>();
    private final ObserverSubject<Integer> onConnectionStateChanged = new ObserverSubject<>();
    private final ObserverSubject<Integer> onMtuSizeChanged = new ObserverSubject<>();

    /** The pending operation of each kind, by name, until its callback event comes. */
    private final Map<String, PromiseSource<?>> pending = new ConcurrentHashMap<>();
    private volatile BluetoothGatt gatt;

    public AsyncBluetoothDeviceOSImpl(BluetoothDevice device) {
        this.device = device;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                complete("connect", status, null);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                if (gatt == g)
                    gatt = null;
                complete("disconnect", BluetoothGatt.GATT_SUCCESS, null);
                for (String operation : pending.keySet()) {
                    PromiseSource<?> source = pending.remove(operation);
                    if (source != null)
                        source.trySetException(new ConnectionLostException());
                }
            }
            onConnectionStateChanged.invoke(newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            complete("discoverServices", status, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            complete("readCharacteristic", status, c);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            complete("writeCharacteristic", status, null);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            complete("readDescriptor", status, d);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            complete("writeDescriptor", status, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged.invoke(c);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            complete("requestMtu", status, mtu);
            if (status == BluetoothGatt.GATT_SUCCESS)
                onMtuSizeChanged.invoke(mtu);
        }
    };

    @SuppressWarnings("unchecked")
    private <T> void complete(String operation, int status, T value) {
        PromiseSource<T> source = (PromiseSource<T>) pending.remove(operation);
        if (source == null)
            return;
        if (status == BluetoothGatt.GATT_SUCCESS)
            source.trySetResult(value);
        else
            source.trySetException(new IOException(operation + " failed with GATT status " + status));
    }

    /** Registers the operation, then starts the GATT call; a call the stack refuses fails at once. */
    private <T> Promise<T> start(String operation, BooleanSupplier call) {
        PromiseSource<T> source = new PromiseSource<>();
        pending.put(operation, source);
        if (!call.getAsBoolean() && pending.remove(operation, source))
            source.trySetException(new IOException(operation + " was refused"));
        return source.getPromise();
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    @Override
    public Promise<Void> connectAsync(@NonNull Context context) {
        return start("connect", () -> (gatt = device.connectGatt(context, false, callback)) != null);
    }

    @Override
    public Promise<Void> disconnectAsync() {
        final BluetoothGatt g = gatt;
        if (g == null)
            return Async.first();
        return start("disconnect", () -> {
            g.disconnect();
            return true;
        });
    }

    @Override
    public Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged() {
        return onCharacteristicChanged.getObservable();
    }

    @Override
    public Observable<Integer> getOnConnectionStateChanged() {
        return onConnectionStateChanged.getObservable();
    }

    @Override
    public Observable<Integer> getOnMtuSizeChanged() {
        return onMtuSizeChanged.getObservable();
    }

    @Override
    public BluetoothGatt getGatt() {
        return gatt;
    }

    @Override
    public Promise<Void> discoverServicesAsync() {
        return start("discoverServices", gatt::discoverServices);
    }

    @Override
    public Promise<BluetoothGattCharacteristic> readCharacteristicAsync(@NonNull BluetoothGattCharacteristic characteristic) {
        return start("readCharacteristic", () -> gatt.readCharacteristic(characteristic));
    }

    @Override
    public Promise<Void> writeCharacteristicAsync(@NonNull BluetoothGattCharacteristic characteristic) {
        return start("writeCharacteristic", () -> gatt.writeCharacteristic(characteristic));
    }

    @Override
    public Promise<BluetoothGattDescriptor> readDescriptorAsync(@NonNull BluetoothGattDescriptor descriptor) {
        return start("readDescriptor", () -> gatt.readDescriptor(descriptor));
    }

    @Override
    public Promise<Void> writeDescriptorAsync(@NonNull BluetoothGattDescriptor descriptor) {
        return start("writeDescriptor", () -> gatt.writeDescriptor(descriptor));
    }

    @Override
    public Promise<Integer> requestMtuAsync(int mtu) {
        return start("requestMtu", () -> gatt.requestMtu(mtu));
    }

    @Override
    public Promise<Boolean> requestConnectionPriorityAsync(int connectionPriority) {
        return Async.PromiseFromResult(gatt.requestConnectionPriority(connectionPriority));
    }
}
