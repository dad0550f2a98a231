/*
 * Applies the same logging decorator to AsyncBluetoothDevice, which uses Android's BluetoothGatt
 * types. Calls are forwarded to the given device and logged at start, failure and completion
 * through execAsync. Logging observers for connection state, characteristic changes and MTU are
 * attached lazily on connect or on first subscription, and cleanup detaches them on disconnect or
 * failed connect. Unlike the generic wrapper, each getOn method builds a new Observable per call,
 * reads and descriptor operations are also wrapped, and getGatt is passed through without logging.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.Log;

public class BleUtils {
    final static String LOG_TAG = BleUtils.class.getSimpleName();

    @TargetApi(18)
    public static AsyncBluetoothDevice applyLogging(AsyncBluetoothDevice device) {
        // Each call builds an independent wrapper whose registration fields track only its own
        // logging observers.
        return new AsyncBluetoothDevice() {
            // Null means the logging observer is not attached; otherwise it is the handle cleanup
            // closes.
            ObserverRegistration onConnectionStateChangedObserverRegistration = null;
            ObserverRegistration onCharacteristicChangedObserverRegistration = null;
            ObserverRegistration onMtuSizeChangedObserverRegistration = null;

            // Kept as final fields so the same observer instance is reattached after cleanup.
            final Action1<Integer, RuntimeException> connectionStateChangedObserver = value -> log("connectionStateChanged: " + value);
            final Action1<BluetoothGattCharacteristic, RuntimeException> characteristicChangedObserver = value -> log("characteristicChanged: " + formatCharacteristic(value));
            final Action1<Integer, RuntimeException> mtuSizeChangedObserver = value -> log("mtuSizeChanged: " + value);

            // Closes and nulls each set registration, so connect or a later subscription can
            // attach the observers again; fields that are already null are skipped.
            private void cleanup() {
                if (onConnectionStateChangedObserverRegistration != null) {
                    onConnectionStateChangedObserverRegistration.close();
                    onConnectionStateChangedObserverRegistration = null;
                }

                if (onCharacteristicChangedObserverRegistration != null) {
                    onCharacteristicChangedObserverRegistration.close();
                    onCharacteristicChangedObserverRegistration = null;
                }

                if (onMtuSizeChangedObserverRegistration != null) {
                    onMtuSizeChangedObserverRegistration.close();
                    onMtuSizeChangedObserverRegistration = null;
                }
            }

            // Connecting needs the BLUETOOTH permission, and the Android context is passed
            // unchanged to the inner device.
            @RequiresPermission(android.Manifest.permission.BLUETOOTH)
            @Override
            public Promise<Void> connectAsync(Context androidContext) {

                // Observers are attached before connecting so state changes during the connection
                // attempt are logged; the null checks prevent duplicates on a repeated connect.
                if (onConnectionStateChangedObserverRegistration == null) {
                    onConnectionStateChangedObserverRegistration = device.getOnConnectionStateChanged().addObserver(connectionStateChangedObserver);
                }

                if (onCharacteristicChangedObserverRegistration == null) {
                    onCharacteristicChangedObserverRegistration = device.getOnCharacteristicChanged().addObserver(characteristicChangedObserver);
                }

                if (onMtuSizeChangedObserverRegistration == null) {
                    onMtuSizeChangedObserverRegistration = device.getOnMtuSizeChanged().addObserver(mtuSizeChangedObserver);
                }

                Promise<Void> connectPromise = execAsync(
                        () -> device.connectAsync(androidContext),
                        "connectAsync",
                        null,
                        null);

                // A failed connect detaches the logging observers and rethrows, so the caller
                // still sees the failure.
                return connectPromise.catchOnUi(ex -> {
                    cleanup();

                    throw ex;
                });
            }

            @Override
            public Promise<Void> disconnectAsync() {
                // Logging observers are detached before the disconnect is issued, so events after
                // this point are not logged by the wrapper.
                cleanup();

                return execAsync(
                        () -> device.disconnectAsync(),
                        "disconnectAsync",
                        null,
                        null);
            }

            @Override
            public Promise<Void> discoverServicesAsync() {
                return execAsync(
                        () -> device.discoverServicesAsync(),
                        "discoverServicesAsync",
                        null,
                        null);
            }

            @Override
            public BluetoothGatt getGatt() {
                // Returned directly without a log line.
                return device.getGatt();
            }

            @Override
            public Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged() {
                // A new Observable is built on every call, but all of them share the wrapper's
                // registration fields, so the logging observer is still attached only once.
                return new Observable<BluetoothGattCharacteristic>() {
                    @Override
                    public ObserverRegistration addObserver(Action1<BluetoothGattCharacteristic, ? extends RuntimeException> action) {
                        if (onCharacteristicChangedObserverRegistration == null) {
                            onCharacteristicChangedObserverRegistration = device.getOnCharacteristicChanged().addObserver(characteristicChangedObserver);
                        }

                        // The caller's registration comes from the inner device, so closing it
                        // leaves the logging observer in place.
                        return device.getOnCharacteristicChanged().addObserver(action);
                    }
                };
            }

            @Override
            public Observable<Integer> getOnConnectionStateChanged() {
                return new Observable<Integer>() {
                    @Override
                    public ObserverRegistration addObserver(Action1<Integer, ? extends RuntimeException> action) {
                        if (onConnectionStateChangedObserverRegistration == null) {
                            onConnectionStateChangedObserverRegistration = device.getOnConnectionStateChanged().addObserver(connectionStateChangedObserver);
                        }

                        return device.getOnConnectionStateChanged().addObserver(action);
                    }
                };
            }

            @Override
            public Observable<Integer> getOnMtuSizeChanged() {
                return new Observable<Integer>() {
                    @Override
                    public ObserverRegistration addObserver(Action1<Integer, ? extends RuntimeException> action) {
                        if (onMtuSizeChangedObserverRegistration == null) {
                            onMtuSizeChangedObserverRegistration = device.getOnMtuSizeChanged().addObserver(mtuSizeChangedObserver);
                        }

                        return device.getOnMtuSizeChanged().addObserver(action);
                    }
                };
            }

            @Override
            public Promise<BluetoothGattCharacteristic> readCharacteristicAsync(BluetoothGattCharacteristic characteristic) {
                // The read result goes through formatCharacteristic, so the completion line shows
                // the UUID and the value that was read.
                return execAsync(
                        () -> device.readCharacteristicAsync(characteristic),
                        "readCharacteristicAsync",
                        null,
                        c -> formatCharacteristic(c));
            }

            @Override
            public Promise<BluetoothGattDescriptor> readDescriptorAsync(BluetoothGattDescriptor descriptor) {
                // Descriptor reads and writes log only the operation name, with no parameters or
                // result.
                return execAsync(
                        () -> device.readDescriptorAsync(descriptor),
                        "readDescriptorAsync",
                        null,
                        null);
            }

            // Only available from Lollipop on; the integer priority is logged as a number in the
            // start line.
            @RequiresApi(value = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public Promise<Boolean> requestConnectionPriorityAsync(int connectionPriority) {
                return execAsync(
                        () -> device.requestConnectionPriorityAsync(connectionPriority),
                        "requestConnectionPriorityAsync",
                        "" + connectionPriority,
                        null);
            }

            @Override
            public Promise<Integer> requestMtuAsync(int mtuSize) {
                // The completion line carries the MTU the device returned, which can differ from
                // the requested mtuSize.
                return execAsync(
                        () -> device.requestMtuAsync(mtuSize),
                        "requestMtuAsync",
                        "" + mtuSize,
                        result -> "" + result);
            }

            @Override
            public Promise<Void> writeCharacteristicAsync(BluetoothGattCharacteristic characteristic) {

                // The characteristic is formatted before the write starts, so the log shows the
                // value being sent, and a null characteristic fails before the inner device is
                // called.
                return execAsync(
                        () -> device.writeCharacteristicAsync(characteristic),
                        "writeCharacteristicAsync",
                        formatCharacteristic(characteristic),
                        null);
            }

            @Override
            public Promise<Void> writeDescriptorAsync(BluetoothGattDescriptor descriptor) {
                return execAsync(
                        () -> device.writeDescriptorAsync(descriptor),
                        "writeDescriptorAsync",
                        null,
                        null);
            }

            // Logs the start with the optional outMessage, runs fTask through Async.firstAsync,
            // logs and rethrows failures, and on success logs completion with fInMessage applied
            // to the result before passing the result through.
            private <TOut> Promise<TOut> execAsync(Func<Promise<TOut>, RuntimeException> fTask, String taskName, String outMessage, Func1<TOut, String, RuntimeException> fInMessage) {
                // For example, taskName requestMtuAsync with outMessage 185 logs "requestMtuAsync
                // start Out: 185"; a null outMessage drops the Out part.
                log(taskName + " start" + (outMessage != null ? " Out: " + outMessage : ""));

                return Async.firstAsync(() -> {
                    return fTask.invoke();
                })
                .catchOnUi(ex -> {
                    log(taskName + " failed. " + ex);
                    throw ex;
                })
                .continueOnUi(result -> {
                    // fInMessage is applied only when it is non-null; most operations pass null
                    // and log just the completed marker.
                    log(taskName + " completed" + (fInMessage != null ? "In: " + fInMessage.invoke(result) : ""));
                    return result;
                });
            }

            // String concatenation never yields null, which is what allows the NonNull annotation.
            @NonNull
            private String formatCharacteristic(BluetoothGattCharacteristic characteristic) {
                return characteristic.getUuid() + ", " + CodecUtils.toHex(characteristic.getValue());
            }

            private void log(String message) {
                // The prefix tells these lines apart from others logged under the BleUtils tag.
                Log.i(LOG_TAG, "AsyncBluetoothDevice: " + message);
            }
        };
    }
}
