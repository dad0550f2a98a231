/*
 * Lets many scan listeners share one underlying scan on the wrapped Ble, while all other calls
 * pass straight through. The real scan starts when the first listener registers and stops when the
 * last one leaves, with one internal delegate subscribed to the wrapped Ble. That delegate caches
 * each sighting with a timestamp and copies every event to all registered listeners. A listener
 * that joins mid-scan is first replayed the cached devices seen in the last 30 seconds. Two lists
 * are shared across threads, each guarded by synchronizing on itself, and callbacks are always
 * made outside those locks.
 */
package ai.unloc.unloc.bluetooth;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BleMultiplexer implements Ble {
    private static final String TAG = "BleMultiplexer";

    /**
     * The Ble being wrapped; every call not about scanning is forwarded to it unchanged.
     */
    private Ble                             mReal                       ;
    private boolean                         verbose                     = true;

    /**
     * Registered listeners, matched by reference; the list also serves as its own lock.
     */
    private List<ScanDelegate>              mScanDelegates              = new ArrayList<>();
    /**
     * Latest sighting per device id, replayed to new listeners; a new detection replaces the old
     * entry and its timestamp.
     */
    private Map<String, Device>             mScanDevices                = new HashMap<>();
    /**
     * The only delegate ever registered with mReal, so one real scan serves every listener in
     * mScanDelegates.
     */
    private ScanDelegate                    mInternalScanDelegate       = new ScanDelegate() {
        @Override
        public void deviceDetected(String deviceId, String deviceName, Integer rssi, Map<Integer,byte[]> manufacturerData) {
            synchronized (mScanDevices) {
                mScanDevices.put(deviceId, new Device(deviceId, deviceName, rssi, manufacturerData));
                // Pruning runs only when a detection arrives, so a stale entry can remain until
                // the next device is seen.
                filterOldDevices();
            } /*synchronized (mScanDevices)*/

            // Snapshot the listeners and call them outside the lock, so a listener that calls scan
            // or scanStop from inside its callback does not change the list while it is being
            // iterated.
            final ArrayList<ScanDelegate> scanDelegates = new ArrayList<>();
            synchronized (mScanDelegates) {
                scanDelegates.addAll(mScanDelegates);
            } /*synchronized (mScanDelegates)*/

            for (ScanDelegate del : scanDelegates) {
                del.deviceDetected(deviceId, deviceName, rssi, manufacturerData);
            } /*for (ScanDelegate del : scanDelegates)*/
        }

        @Override
        public void deviceDetectedTimeout(String deviceId) {
            synchronized (mScanDevices) {
                mScanDevices.remove(deviceId);
            } /*synchronized (mScanDevices)*/

            final ArrayList<ScanDelegate> scanDelegates = new ArrayList<>();
            synchronized (mScanDelegates) {
                scanDelegates.addAll(mScanDelegates);
            } /*synchronized (mScanDelegates)*/

            for (ScanDelegate del : scanDelegates) {
                del.deviceDetectedTimeout(deviceId);
            } /*for (ScanDelegate del : scanDelegates)*/
        }

        @Override
        public void scanUpdated() {
            ArrayList<ScanDelegate> scanDelegates = new ArrayList<>();
            synchronized (mScanDelegates) {
                scanDelegates.addAll(mScanDelegates);
            } /*synchronized (mScanDelegates)*/

            for (ScanDelegate del : scanDelegates) {
                del.scanUpdated();
            } /*for (ScanDelegate del : scanDelegates)*/
        }
    };

    private class Device {
        public String                   deviceId            ;
        public String                   deviceName          ;
        public Integer                  rssi                ;
        public Map<Integer, byte[]>     manufacturerData    ;
        public Date                     timestamp           ;

        public Device(String deviceId, String deviceName, Integer rssi, Map<Integer, byte[]> manufacturerData) {
            this.deviceId           = deviceId          ;
            this.deviceName         = deviceName        ;
            this.rssi               = rssi              ;
            this.manufacturerData   = manufacturerData  ;

            // Creation time stands for when the device was last seen, since each detection builds
            // a new Device.
            this.timestamp          = new Date()        ;
        }
    }

    public BleMultiplexer(Ble real) {
        mReal = real;
    }

    /**
     * Removes cache entries older than 30 seconds; keys are copied first so entries can be removed
     * while looping. Example: a device cached at t=0 is dropped when another detection arrives at
     * t=31 s.
     */
    private void filterOldDevices() {
        synchronized (mScanDevices) {
            Set<String> deviceIds = new HashSet<>();
            deviceIds.addAll(mScanDevices.keySet());
            Date time30SecAgo = new Date();
            time30SecAgo.setTime(time30SecAgo.getTime() - 30*1000);
            for (String deviceId : deviceIds) {
                if (mScanDevices.get(deviceId).timestamp.before(time30SecAgo)) {
                    if (verbose) Log.d(TAG, String.format("removed old device %s", deviceId));
                    mScanDevices.remove(deviceId);
                } /*if (mScanDevices.get(deviceId).timestamp.before(time30SecAgo))*/
            } /*for (String deviceId : deviceIds)*/
        } /*synchronized (mScanDevices)*/
    }

    /**
     * Starts or stops the real scan to match whether any listener is registered, and does nothing
     * when the two already agree.
     */
    private void updateScanningState() {
        boolean shouldScan = false;
        synchronized (mScanDelegates) {
            shouldScan = !mScanDelegates.isEmpty();
        } /*synchronized (mScanDelegates)*/


        // if there was a change, either start or stop scanning
        if (shouldScan != mReal.isScanning()) /*XOR*/{
            if (shouldScan) {
                if (verbose) Log.d(TAG, String.format("starting actual scan"));
                mReal.scan(mInternalScanDelegate);
            } else {
                if (verbose) Log.d(TAG, String.format("stopping actual scan"));
                mReal.scanStop(mInternalScanDelegate);
            }

            // Any start or stop clears the cache, so a new scan session never replays devices from
            // an earlier one.
            synchronized (mScanDevices) {
                mScanDevices.clear();
            } /*synchronized (mScanDevices)*/
        } /*if (shouldScan != mReal.isScanning())*/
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
        mReal.cancelConnect(deviceId);
    }

    @Override
    public void connect(String deviceId, ConnectionConfig config, ConnectionDelegate delegate) {
        mReal.connect(deviceId,config, delegate);
    }

    @Override
    public void disconnect(String deviceId) {
        mReal.disconnect(deviceId);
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
    public int recentDevicesDetected() {
        return mReal.recentDevicesDetected();
    }

    @Override
    public Boolean isScanning() {
        return mReal.isScanning();
    }

    @Override
    public void scan(ScanDelegate delegate) {
        // Calling scan with a delegate that is already registered removes it rather than adding it
        // twice. Example: scan(d) then scan(d) leaves d unregistered with no replay, and the real
        // scan stops if d was the only listener.
        boolean alreadyAdded = false;
        synchronized (mScanDelegates) {
            for (int i = 0; i < mScanDelegates.size(); i++) {
                if (mScanDelegates.get(i) == delegate) {
                    // remove delegate
                    mScanDelegates.remove(i);
                    alreadyAdded = true;
                    break;
                } /*if (mScanDelegates.get(i) == delegate)*/
            } /*for (int i = 0; i < mScanDelegates.size(); i++)*/

            if (!alreadyAdded) {
                // add delegate
                mScanDelegates.add(delegate);
            } /*if (!alreadyAdded)*/
        } /*synchronized (mScanDelegates)*/

        // Replay happens before updateScanningState, so the new listener gets cached devices
        // before any new detections; the cache is empty when this call starts the real scan.
        if (!alreadyAdded) {
            // catch up new scan delegate with already found devices
            List<Device> devices = new ArrayList<>();
            synchronized (mScanDevices) {
                devices.addAll(mScanDevices.values());
            } /*synchronized (mScanDevices)*/

            for (Device device : devices) {
                delegate.deviceDetected(device.deviceId, device.deviceName, device.rssi, device.manufacturerData);
            } /*for (Device device : devices)*/
        } /*if (!alreadyAdded)*/

        updateScanningState();
    }

    @Override
    public void scanStop(ScanDelegate delegate) {
        // Removes only the first reference-equal match; an unknown delegate leaves the list
        // unchanged and only the state check runs.
        synchronized (mScanDelegates) {
            for (int i = 0; i < mScanDelegates.size(); i++) {
                if (mScanDelegates.get(i) == delegate) {
                    // remove delegate
                    mScanDelegates.remove(i);
                    break;
                } /*if (mScanDelegates.get(i) == delegate)*/
            } /*for (int i = 0; i < mScanDelegates.size(); i++)*/
        } /*synchronized (mScanDelegates)*/

        updateScanningState();
    }

    @Override
    public void sendDataToDevice(String deviceId, byte[] data, Runnable onSuccess, Runnable onFailure) {
        mReal.sendDataToDevice(deviceId,data,onSuccess,onFailure);
    }

    public void unexpectedFakeDisconnect() {
        mReal.unexpectedFakeDisconnect();
    }
}
