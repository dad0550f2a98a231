/*
 * Wraps a GenericAsyncBluetoothDevice in a decorator that forwards every call to the given device
 * and writes an info log line when each operation starts, fails or completes. Three logging
 * observers for connection loss, characteristic changes and MTU changes are attached lazily. This
 * happens either in connectAsync or the first time a caller subscribes through the matching
 * observable. A registration field per observer keeps each one attached at most once. cleanup
 * closes those registrations on disconnect or failed connect, and a later connect or subscription
 * attaches them again. Async operations go through execAsync and getService goes through execsync,
 * and both use the same start/failed/completed log format.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.Log;

public class BleLoggingUtils {
    private static final String TAG = BleLoggingUtils.class.getSimpleName();

    /**
     * Each call builds a separate wrapper with its own registration fields, so two wrappers around
     * the same device each attach their own logging observers.
     */
    public static GenericAsyncBluetoothDevice applyLogging(GenericAsyncBluetoothDevice device)
    {
        return new GenericAsyncBluetoothDevice() {
            // Null means the matching logging observer is not attached; a non-null value is the
            // handle that cleanup closes.
            private ObserverRegistration onConnectionLostObserverRegistration = null;
            private ObserverRegistration onCharacteristicChangedObserverRegistration = null;
            private ObserverRegistration onMtuSizeChangedObserverRegistration = null;
            // The observer lambdas are final fields, so the same instance is reattached after
            // cleanup instead of a new one being created.
            private final Action1<Void, RuntimeException> connectionLostObserver = (x) -> {
                log("onConnectionLost");
            };
            private final Action1<GenericBluetoothGattCharacteristic, RuntimeException> characteristicChangedObserver = (x) -> {
                log("onCharacteristicChanged: " + formatCharacteristic(x));
            };
            private final Action1<Integer, RuntimeException> mtuSizeChangedObserver = (x) -> {
                log("onMtuSizeChanged: " + x);
            };

            // Closes and nulls each registration that is set. Nulling is what lets connectAsync
            // and the observables attach the logging observers again later. Fields that are
            // already null are skipped, so calling this twice does nothing extra.
            private void cleanup()
            {
                if (onConnectionLostObserverRegistration != null) {
                    onConnectionLostObserverRegistration.close();
                    onConnectionLostObserverRegistration = null;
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

            @Override
            public Promise<Void> connectAsync() {
                // Logging observers are attached before the connect call starts, so events raised
                // while connecting are logged. The null checks stop a repeated connect from adding
                // a second copy.
                if (onConnectionLostObserverRegistration == null) {
                    onConnectionLostObserverRegistration = device.getOnConnectionLost().addObserver(connectionLostObserver);
                }

                if (onCharacteristicChangedObserverRegistration == null) {
                    onCharacteristicChangedObserverRegistration = device.getOnCharacteristicChanged().addObserver(characteristicChangedObserver);
                }

                if (onMtuSizeChangedObserverRegistration == null) {
                    onMtuSizeChangedObserverRegistration = device.getOnMtuSizeChanged().addObserver(mtuSizeChangedObserver);
                }

                return execAsync(
                        () -> device.connectAsync(),
                        "connectAsync",
                        null,
                        null)
                    .catchOnUi(ex -> {
                        // A failed connect detaches the logging observers again, so it leaves no
                        // registrations behind; rethrowing keeps the failure for the caller.
                        cleanup();
                        throw ex;
                    });
            }

            @Override
            public Promise<Void> disconnectAsync() {
                // Observers are detached before the disconnect is issued, so events the device
                // raises after this point are not logged by the wrapper.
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
            public Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic) {
                return execAsync(
                        () -> device.enableCharacteristicNotificationAsync(characteristic),
                        "enableCharacteristicNotificationAsync",
                        null,
                        null);
            }

            @Override
            public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged() {
                // Returns the same field instance on every call; subscribing through it also
                // attaches the logging observer if it is absent.
                return onCharacteristicChangedObservable;
            }

            @Override
            public Observable<Void> getOnConnectionLost() {
                return onConnectionLostObservable;
            }

            @Override
            public Observable<Integer> getOnMtuSizeChanged() {
                return onMtuSizeChangedObservable;
            }

            // The caller's observer is added to the inner device, and the inner registration is
            // returned. Closing it therefore removes only the caller's observer and leaves the
            // logging observer attached until cleanup.
            private final Observable<GenericBluetoothGattCharacteristic> onCharacteristicChangedObservable = action -> {
                if (onCharacteristicChangedObserverRegistration == null) {
                    onCharacteristicChangedObserverRegistration = device.getOnCharacteristicChanged().addObserver(characteristicChangedObserver);
                }

                return device.getOnCharacteristicChanged().addObserver(action);
            };

            private final Observable<Integer> onMtuSizeChangedObservable = action -> {
               if (onMtuSizeChangedObserverRegistration == null) {
                   onMtuSizeChangedObserverRegistration = device.getOnMtuSizeChanged().addObserver(mtuSizeChangedObserver);
               }

               return device.getOnMtuSizeChanged().addObserver(action);
            };

            private final Observable<Void> onConnectionLostObservable = action -> {
                if (onConnectionLostObserverRegistration == null) {
                    onConnectionLostObserverRegistration = device.getOnConnectionLost().addObserver(connectionLostObserver);
                }

                return device.getOnConnectionLost().addObserver(action);
            };

            @Override
            public GenericBluetoothGattService getService(String serviceUuid) {
                // getService returns a value directly rather than a promise, so it goes through
                // execsync.
                return execsync(
                        () -> device.getService(serviceUuid),
                        "getService",
                        null,
                        null
                );
            }

            @Override
            public Promise<Void> requestConnectionPriorityAsync(ConnectionPriority priority) {
                // The string concatenation turns the priority into text for the start log line,
                // and a null priority becomes the text null rather than an exception.
                return execAsync(
                        () -> device.requestConnectionPriorityAsync(priority),
                        "requestConnectionPriorityAsync",
                        "" + priority,
                        null
                );
            }

            @Override
            public Promise<Integer> requestMtuAsync(int mtuSize) {
                // The result formatter makes the completion line carry the MTU the device
                // returned, which can differ from the requested mtuSize.
                return execAsync(
                        () -> device.requestMtuAsync(mtuSize),
                        "requestMtuAsync",
                        "" + mtuSize,
                        result -> "" + result
                );
            }

            @Override
            public Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic) {
                // formatCharacteristic runs before the write starts, so the log shows the value
                // held at call time, and a null characteristic fails here before the inner device
                // is called.
                return execAsync(
                        () -> device.writeCharacteristicAsync(characteristic),
                        "writeCharacteristicAsync",
                        formatCharacteristic(characteristic),
                        null
                );
            }

            // Logs the start, runs fAsync through Async.firstAsync, logs and rethrows any failure,
            // and on success logs completion and passes the result through unchanged.
            // fResultToString is applied only when it is non-null.
            private <TOut> Promise<TOut> execAsync(
                    Func<Promise<TOut>,
                            RuntimeException> fAsync,
                    String tag,
                    String optionalDeviceParameters,
                    Func1<TOut, String, RuntimeException> fResultToString
            )
            {
                // For example, tag requestMtuAsync with parameters 23 logs "requestMtuAsync start
                // Out: 23"; with null parameters only "requestMtuAsync start" is logged.
                log(tag + " start" + (optionalDeviceParameters != null ? " Out: " + optionalDeviceParameters : ""));

                return Async.firstAsync(() -> {
                    return fAsync.invoke();
                })
                .catchOnUi(ex -> {
                    log(tag + " failed. " + ex);
                    throw ex;
                })
                .continueOnUi(res -> {
                    // Operations whose result carries nothing worth showing pass a null formatter,
                    // so only the completed marker is logged.
                    log(tag + " completed" + (fResultToString != null ? "In: " + fResultToString.invoke(res) : ""));
                    return res;
                });
            }

            // Synchronous counterpart of execAsync with the same log lines. Catching Exception and
            // rethrowing compiles because Java rethrows the precise type of an effectively final
            // caught exception, which here is a RuntimeException from fSync.
            private <TOut> TOut execsync(
                    Func<TOut,
                            RuntimeException> fSync,
                    String tag,
                    String optionalDeviceParameters,
                    Func1<TOut, String, RuntimeException> fResultToString)
            {
                 log(tag + " start" + (optionalDeviceParameters != null ? " Out: " + optionalDeviceParameters : ""));

                 TOut res = null;

                 try {
                     res = fSync.invoke();
                 }
                 catch (Exception ex) {
                     log(tag + " failed. " + ex);
                     throw ex;
                 }

                 // This line is only reached when fSync returned normally; a thrown exception
                 // skips the completion log.
                 log(tag + " completed" + (fResultToString != null ? "In: " + fResultToString.invoke(res) : ""));

                 return res;

            }

            // Produces the UUID, a comma, then the hex form of the characteristic's current value;
            // characteristic must be non-null because getUuid is called on it.
            private String formatCharacteristic(GenericBluetoothGattCharacteristic characteristic)
            {
                return characteristic.getUuid() + ", " + CodecUtils.toHex(characteristic.getValue());
            }

            private void log(String message)
            {
                // The prefix distinguishes this wrapper's lines within the shared class-name tag.
                Log.i(TAG, "GenericAsyncBluetoothDevice: " + message);
            }
        };
    }
}
