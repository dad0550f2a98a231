/*
 * Delays the real scan stop by 30 seconds after scanStop, so a scan call within that window
 * cancels the pending stop and keeps the wrapped Ble's scan running instead of restarting it. Only
 * one outside delegate is held at a time; the internal delegate registered with the wrapped Ble
 * forwards events to it, or drops them while none is set. The pending stop is a java.util.Timer
 * whose state is changed under this object's monitor, which is held by scan, scanStop and the
 * timer task. isScanning reports whether an outside delegate is set, not whether the wrapped Ble
 * is still scanning.
 */
package ai.unloc.unloc.bluetooth;

import android.util.Log;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BleScanGuard implements Ble {
    private static final String TAG = "BleScanGuard!!!!!!!!!!!";

    private Ble             mReal               ;
    private boolean         verbose             = true;
    /**
     * Volatile because the internal delegate reads it on callback threads without taking the
     * monitor; a later scan call replaces the previous delegate.
     */
    private volatile Ble.ScanDelegate mScanDelegate      ;
    /**
     * Timer for the pending delayed stop, or null when none is pending.
     */
    private Timer mScanStopTimer = null;

    /**
     * Timer.cancel discards the task if it has not run yet; any exception is logged and swallowed
     * so scan and scanStop carry on.
     */
    private void cancelScanStopTimer() {
        try {
            if (mScanStopTimer != null) {
                if (verbose) Log.d(TAG, String.format("cancelling scan stop timer"));
                mScanStopTimer.cancel();
                mScanStopTimer = null;
            } /*if (mScanStopTimer != null)*/
        }
        catch (Exception e) {
            Log.e(TAG,"BleScanGuard: cancelScanStopTimer:" + e.getMessage());
        }
    }
    /**
     * Replaces any pending timer, so each scanStop restarts the full 30-second window. Example:
     * scanStop at t=0 and again at t=10 s stops the real scan at t=40 s.
     */
    private void startScanStopTimer() {
        try {
            cancelScanStopTimer();
            if (verbose) Log.d(TAG, String.format("starting new scan stop timer"));
            // Kept in a local so the task can later tell whether it still belongs to the current
            // timer.
            final Timer timer = new Timer();
            mScanStopTimer = timer;
            mScanStopTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (verbose) Log.d(TAG, String.format("scan stop timer fired"));
                            synchronized (BleScanGuard.this) {
                                // A task already running when its timer is cancelled still runs;
                                // this identity check makes it exit if scan or a newer scanStop
                                // has replaced or cleared the timer meanwhile.
                                if (mScanStopTimer != timer) return;
                                cancelScanStopTimer();
                                mReal.scanStop(mInternalScanDelegate);
                            }
                        }
                    },
                    30 * 1000L
            );
        }
        catch (Exception e) {
            Log.e(TAG,"BleScanGuard: startScanStopTimer:" + e.getMessage());
        }
    }

    /**
     * Passed to mReal.scan and mReal.scanStop; during the grace window mScanDelegate is null, so
     * events are dropped rather than delivered.
     */
    private Ble.ScanDelegate    mInternalScanDelegate       = new Ble.ScanDelegate() {
        @Override
        public void deviceDetected(String deviceId, String deviceName, Integer rssi, Map<Integer,byte[]> manufacturerData) {
            if (mScanDelegate != null) {
                mScanDelegate.deviceDetected(deviceId, deviceName, rssi, manufacturerData);
            } /*if (mScanDelegate != null)*/
        }

        @Override
        public void deviceDetectedTimeout(String deviceId) {
            if (mScanDelegate != null) {
                mScanDelegate.deviceDetectedTimeout(deviceId);
            } /*if (mScanDelegate != null)*/
        }

        @Override
        public void scanUpdated() {
            if (verbose) Log.d(TAG, String.format(TAG + ".scanUpdated"));
            if (mScanDelegate != null) {
                mScanDelegate.scanUpdated();
            } /*if (mScanDelegate != null)*/
        }
    };

    public BleScanGuard(Ble real) {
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
        return mScanDelegate != null;
    }

    @Override
    public synchronized void scan(ScanDelegate delegate) {
        mScanDelegate = delegate;
        // If the real scan is still running from before a scanStop, only the pending stop is
        // cancelled and the running scan is reused with the new delegate.
        if (!mReal.isScanning()) {
            if (verbose) Log.d(TAG, String.format("scan starting scanGuard ..."));
            cancelScanStopTimer();
            mReal.scan(mInternalScanDelegate);
        } else {
            if (verbose) Log.d(TAG, String.format("scan called on scanGuard but canceling before .scanStop :D"));
            cancelScanStopTimer();
        }
    }

    @Override
    public synchronized void scanStop(ScanDelegate delegate) {
        if (verbose) Log.d(TAG, String.format("scanStop called on scanGuard, starting cancelable timer"));
        // Cleared at once so callers stop getting events and isScanning returns false, while the
        // real scan keeps running until the timer fires.
        mScanDelegate = null;
        startScanStopTimer();
    }

    @Override
    public void sendDataToDevice(String deviceId, byte[] data, Runnable onSuccess, Runnable onFailure) {
        mReal.sendDataToDevice(deviceId,data,onSuccess,onFailure);
    }

    public void unexpectedFakeDisconnect() {
        mReal.unexpectedFakeDisconnect();
    }
}
