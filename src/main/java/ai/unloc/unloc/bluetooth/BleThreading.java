/*
 * Wraps another Ble and passes the calls that start or stop scans, open or close connections, or
 * send data through mainThread.run, so the Threading instance decides where and when they run.
 * Queries, beginPreconnect, endPreconnect and unexpectedFakeDisconnect are called directly on the
 * caller's thread. Results of the routed calls come back only through delegates and callbacks,
 * since each of those methods returns nothing.
 */
package ai.unloc.unloc.bluetooth;

import ai.unloc.unloc.threading.Threading;

public class BleThreading implements Ble {

    private final Ble        mReal       ;
    /**
     * Taken from Threading.main() once when the object is built and shared by every routed call.
     */
    private final Threading  mainThread  = Threading.main();

    public BleThreading(Ble real) {
        mReal = real;
    }

    @Override
    public void beginPreconnect(String deviceId) {
        mReal.beginPreconnect(deviceId);
    }

    @Override
    public boolean canPreconnect(String deviceId) {
        return mReal.canPreconnect(deviceId);
    }

    @Override
    public void cancelConnect(String deviceId) {
        // The lambda captures the arguments, and the wrapped call runs whenever mainThread.run
        // runs it.
        mainThread.run(() -> {
            mReal.cancelConnect(deviceId);
        });
    }

    @Override
    public void connect(String deviceId, ConnectionConfig config, ConnectionDelegate delegate) {
        mainThread.run(() -> {
            mReal.connect(deviceId, config, delegate);
        });
    }

    @Override
    public void disconnect(String deviceId) {
        mainThread.run(() -> {
            mReal.disconnect(deviceId);
        });
    }

    @Override
    public void endPreconnect(String deviceId) {
        mReal.endPreconnect(deviceId);
    }

    @Override
    public Boolean isBleAvailableAndOn() {
        return mReal.isBleAvailableAndOn();
    }

    @Override
    public Boolean isBleAvailableAndOnAndPermissionGranted() {
        return mReal.isBleAvailableAndOnAndPermissionGranted();
    }

    @Override
    public Boolean isScanning() {
        return mReal.isScanning();
    }

    @Override
    public int recentDevicesDetected() {
        return mReal.recentDevicesDetected();
    }

    @Override
    public void scan(ScanDelegate delegate) {
        mainThread.run(() -> {
            // The delegate is passed through unchanged, so scanStop must be given the same
            // reference for a wrapper below to match it.
            mReal.scan(delegate);
        });
    }

    @Override
    public void scanStop(ScanDelegate delegate) {
        mainThread.run(() -> {
            mReal.scanStop(delegate);
        });
    }

    @Override
    public void sendDataToDevice(String deviceId, byte[] data, Runnable onSuccess, Runnable onFailure) {
        mainThread.run(() -> {
            mReal.sendDataToDevice(deviceId,data,onSuccess,onFailure);
        });
    }

    public void unexpectedFakeDisconnect() {
        mReal.unexpectedFakeDisconnect();
    }
}
