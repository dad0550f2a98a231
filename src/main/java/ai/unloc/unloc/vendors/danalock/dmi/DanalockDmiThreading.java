/*
 * Wraps another DanalockDmi so commands run on an input looper and delegate callbacks run on an
 * output looper. Most commands are posted to the input looper, or run at once when already on it
 * or when no input looper was given. dataFromDevice and getBatteryFromManufacturerData call
 * straight through on the caller's thread. setDelegate wraps the given delegate, and the send
 * runnable the delegate receives is routed back to the input looper.
 */
package ai.unloc.unloc.vendors.danalock.dmi;

import android.os.Handler;
import android.os.Looper;

public class DanalockDmiThreading implements DanalockDmi {

    private DanalockDmi real;
    private Looper input;
    private Looper output;

    public DanalockDmiThreading(DanalockDmi real, Looper input, Looper output) {
        this.real = real;
        this.input = input;
        this.output = output;
    }

    /**
     * Always posts with a 100 ms delay, even when already on the output looper. Every error
     * callback goes through here, so errors arrive at least 100 ms late, while success callbacks
     * may run at once.
     */
    private void invokeDelayedOutputLooper(Runnable runnable) {
        Handler h = new Handler(output);
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        }, 100);
    }


    private void invokeInputLooper(Runnable runnable) {
        // A null input looper makes every command run synchronously on the caller's thread.
        if (input == null) {
            runnable.run();
        } else {

            // When already on the input looper, the command runs inline instead of being posted
            // back to the same looper.
            if (Looper.myLooper() == input) {
                runnable.run();
            } else {
                Handler h = new Handler(input);
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        runnable.run();
                    }
                });
            }
        }
    }
    private void invokeOutputLooper(Runnable runnable) {
        // Unlike the input path, this has no null case, so an output looper must be supplied.
        if (Looper.myLooper() == output) {
            runnable.run();
        } else {
            Handler h = new Handler(output);
            h.post(new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            });
        }
    }

    @Override
    public void authenticate(byte[] credential) {
        invokeInputLooper(() -> real.authenticate(credential));
    }

    @Override
    public void connect(String dmiSerial) {
        invokeInputLooper(() -> real.connect(dmiSerial));
    }

    @Override
    public void dataFromDevice(byte[] data) {
        // Not moved to the input looper: incoming bytes reach the wrapped object on whatever
        // thread delivers them.
        real.dataFromDevice(data);
    }

    @Override
    public void disconnect() {
        invokeInputLooper(() -> real.disconnect());
    }

    @Override
    public Double getBatteryFromManufacturerData(byte[] advertisingKey, byte[] manufacturerData){
       return real.getBatteryFromManufacturerData(advertisingKey, manufacturerData);
    }

    @Override
    public void getDeviceInformation() {
        invokeInputLooper(() -> real.getDeviceInformation());
    }

    @Override
    public void initialize(String keyId, String keySerialNumberHex) {
        invokeInputLooper(() -> real.initialize(keyId, keySerialNumberHex));
    }

    @Override
    public void operate(Boolean intendedOpen) {
        invokeInputLooper(() -> real.operate(intendedOpen));
    }

    @Override
    public void setDelegate(DanalockDmi.Delegate delegate) {
        // The caller's delegate is captured by an adapter, and the wrapped object only ever sees
        // the adapter. Success callbacks move to the output looper and error callbacks are posted
        // there 100 ms later.
        real.setDelegate(new DanalockDmi.Delegate() {
            @Override
            public void dmiAuthenticated() {
                invokeOutputLooper(() -> delegate.dmiAuthenticated());
            }

            @Override
            public void dmiAuthenticatingError(Integer code, String message) {
                invokeDelayedOutputLooper(() -> delegate.dmiAuthenticatingError(code, message));
            }

            @Override
            public void dmiConnected() {
                invokeOutputLooper(() -> delegate.dmiConnected());
            }

            @Override
            public void dmiConnectingError(Integer code, String message) {
                invokeDelayedOutputLooper(() -> delegate.dmiConnectingError(code, message));
            }

            @Override
            public void dmiConnectingErrorForceBleDisconnect() {
                // Called directly, without switching loopers
                delegate.dmiConnectingErrorForceBleDisconnect();
            }

            @Override
            public void dmiDataToDevice(byte[] data, Runnable onSent) {
                // The delegate sends on the output looper. When it runs the runnable it was given,
                // onSent is moved back to the input looper, where the wrapped object started the
                // operation.
                invokeOutputLooper(() -> delegate.dmiDataToDevice(data, () -> {
                    if (onSent != null) {
                        invokeInputLooper(onSent);
                    }
                }));
            }

            @Override
            public void dmiDeviceInformation(String deviceInformation){
                invokeOutputLooper(() -> delegate.dmiDeviceInformation(deviceInformation));
            }

            @Override
            public void dmiDisconnected() {
                invokeOutputLooper(() -> delegate.dmiDisconnected());
            }

            @Override
            public void dmiDisconnectingError(Integer code, String message) {
                invokeDelayedOutputLooper(() -> delegate.dmiDisconnectingError(code, message));
            }

            @Override
            public void dmiInitialized() {
                invokeOutputLooper(() -> delegate.dmiInitialized());
            }

            @Override
            public void dmiInitializedError(Integer code, String message) {
                invokeDelayedOutputLooper(() -> delegate.dmiInitializedError(code, message));
            }

            @Override
            public void dmiOperated() {
                invokeOutputLooper(() -> delegate.dmiOperated());
            }

            @Override
            public void dmiOperatingError(Integer code, String message) {
                invokeDelayedOutputLooper(() -> delegate.dmiOperatingError(code, message));
            }
        });
    }
}
