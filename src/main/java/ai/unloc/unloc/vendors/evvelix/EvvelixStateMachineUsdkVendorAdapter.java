/*
 * Connects the Evvelix Bluetooth SDK to the state-machine adapter base. The SDK is created lazily
 * and given a scanner delegate that turns its callbacks into detection and loss reports. The
 * adapter also builds a four-step unlock machine for each key. The delegate's shouldConnect
 * reports every sighting, and when keys exist for the device it arms a 20 second per-id timer; if
 * the timer expires, handleDeviceLost is posted onto the looper. Sessions stored through the
 * ConnectEvvelixStateDelegate methods are read by the scanner callbacks to route disconnect codes
 * and product lookups. stopDetector shuts the SDK down, cancels every timer and sets sdk to null,
 * so the next start creates a new instance.
 */
package ai.unloc.unloc.vendors.evvelix;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.StateMachine;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.statemachine.StateMachineUsdkVendorAdapter;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitOperateState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitVendorKeyDataState;
import ai.unloc.unloc.statemachine.special.StateMachineDoneState;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkKeyParser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;
import com.evvelix.mlbluetoothsdk.MLProduct;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * EvvelixStateMachineUsdkVendorAdapter - Evvelix lock vendor adapter
 */
public class EvvelixStateMachineUsdkVendorAdapter extends StateMachineUsdkVendorAdapter implements ConnectEvvelixStateDelegate {
    /**
     * Removes the session stored under the given detection string; a key that is not present is a
     * no-op.
     */
    @Override
    public void removeConnectingDeviceSession(String detectionString) {
        _connectingDeviceSessions.remove(detectionString);
    }

    /**
     * Stores the session under the given key and replaces any earlier session for the same key.
     */
    @Override
    public void setConnectingDeviceSession(DeviceSession deviceSession, String detectionString) {
        _connectingDeviceSessions.put(detectionString, deviceSession);
    }
    private static final String TAG = "EvvelixUsdk";
    /**
     * Created lazily by setupSdk and set back to null by stopDetector, so each run after a stop
     * builds a new SDK instance.
     */
    private MLBluetoothSDK sdk;
    private final Looper looper;
    private final Context androidContext;
    private Boolean debugVerbose = false;
    private Boolean dataVerbose = false;
    /**
     * Set once the delegate is installed; stopDetector stops and shuts down the SDK only while
     * this is true.
     */
    private boolean sdkIsScanning = false;

    /**
     * Shared between the delegate methods above, which write it, and the scanner callbacks, which
     * read it for disconnect codes, products and shouldConnect.
     */
    private Map<String,DeviceSession> _connectingDeviceSessions = new HashMap<>();
    /**
     * Holds one pending lost-device timer per raw SDK id. shouldConnect replaces the timer on each
     * sighting that has keys, and stopDetector cancels them all.
     */
    private final Map<String, Timer> _evvelixDeviceIdDetectedTimeout = new HashMap<>();

    /**
     * Prefixes and upper-cases the SDK id, e.g. "ab12" becomes "evvelix:AB12", so ids that
     * differ only in case map to one device.
     */
    private String detectionStringFromEvvelixDeviceId(String mlId) {

        return "evvelix:" + mlId.toUpperCase();
    }

    /**
     * Receives the SDK scanner callbacks. Callbacks whose id has no stored session are logged at
     * most and otherwise ignored, except shouldConnect.
     */
    private final IMLLockScannerDelegate scannerDelegate = new IMLLockScannerDelegate() {
        // Holds the ids already logged by didDiscoverDevice, so each id is logged once until its
        // lost timer removes it.
        private HashSet<String> _logUniqueEvvelixDeviceIds = new HashSet<String>();

        @Override
        public void onScanFailed(int errorCode) {
            String reason = "UNKNOWN REASON";
            // The text is used only in the warning log; the raw error code is passed on in
            // detection failure 7005.
            switch (errorCode) {
                case -1:
                    reason = "SCANNER IS NULL";
                    break;
                case 1:
                    reason = "SCAN_FAILED_ALREADY_STARTED";
                    break;
                case 2:
                    reason = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                    break;
                case 3:
                    reason = "SCAN_FAILED_INTERNAL_ERROR";
                    break;
                case 4:
                    reason = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                    break;
                default:
                    break;
            }
            Log.w(TAG, "IMLLockScannerDelegate: onScanFailed: reason: " + reason);
            failDetection(7005, "onScanFailed: " + errorCode);
        }

        @Override
        public void didDiscoverDevice(String mlId) {
            if (!_logUniqueEvvelixDeviceIds.contains(mlId)) {
                _logUniqueEvvelixDeviceIds.add(mlId);
                if (debugVerbose) {
                    Log.d(TAG, "IMLLockScannerDelegate: didDiscoverDevice:" + mlId);
                }
            }
        }

        @Override
        public void bluetoothFailedWithDisconnectCode(String lockId, int code) {
            if (debugVerbose) {
                Log.d(TAG, "IMLLockScannerDelegate: bluetoothFailedWithDisconnectCode:" + lockId + "/" + code);
            }
            // Only a device with a stored session receives the disconnect code.
            DeviceSession _thisDeviceSession = _connectingDeviceSessions.get(lockId);
            if (_thisDeviceSession != null) {
                _thisDeviceSession.bluetoothFailedWithDisconnectCode(lockId, code);
            }
        }

        @Override
        public void bluetoothReady() {
            // start scanning once bluetooth is available, unless already scanning
            if (sdk != null && sdk.scanner != null && !sdk.scanner.isScanning) {
                // A failure to start scanning is swallowed here and is not reported as a detection
                // failure.
                try {
                    sdk.startScanning();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        @Override
        public void bluetoothDown() {

        }

        @Override
        public MLProduct productForDevice(String mlId) {
            if (debugVerbose) {
                Log.d(TAG, "IMLLockScannerDelegate: productForDevice:" + mlId);
            }
            // Returns the stored session's product, or null when no session exists for this id.
            DeviceSession _thisDeviceSession = _connectingDeviceSessions.get(mlId);
            if (_thisDeviceSession != null) {
                return _thisDeviceSession.getProduct();
            }
            return null;
        }

        @Override
        public boolean shouldConnect(String mlId, int rssi) {
            DeviceSession _thisDeviceSession = _connectingDeviceSessions.get(mlId);
            if (debugVerbose) {
                Log.d(TAG, "IMLLockScannerDelegate: shouldConnect:" + mlId);
            }
            if (_thisDeviceSession != null) {
                // we are already connected
                return true;
            }
            // The raw id keys the timer map, while detection and key lookup use the prefixed,
            // upper-cased form.
            final String detectionString = detectionStringFromEvvelixDeviceId(mlId);
            // we are not already connected to this device
            handleDeviceDetected(null,detectionString,rssi);
            // we should connect only if at least one key for this device is available
            if (!getKeysForDevice(detectionString).isEmpty()) {
                // there are keys for this device
                // register timer to handle the case when the device is not seen
                // for a certain amount of time
                if (_evvelixDeviceIdDetectedTimeout.containsKey(mlId)) {
                    // timer already exists for this mlId
                    // we'll cancel it and start a new one
                    _evvelixDeviceIdDetectedTimeout.get(mlId).cancel();
                }
                // Each sighting with keys restarts a 20 second window. If the device is not seen
                // again within it, it is reported lost and its id may be logged again. The task
                // hands the lost report over to the looper.
                final Timer _timer = new Timer();
                _timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling the Timer once its single task has fired ends the Timer's
                        // background thread.
                        _timer.cancel();
                        new Handler(looper).post(new Runnable() {
                            @Override
                            public void run() {
                                // A newer sighting may have replaced this timer, or stopDetector
                                // may have cleared the map. Only the timer still stored for the id
                                // reports the loss, so a stale task returns without doing
                                // anything.
                                if (_evvelixDeviceIdDetectedTimeout.get(mlId) != _timer) {
                                    return;
                                }
                                _evvelixDeviceIdDetectedTimeout.remove(mlId);
                                _logUniqueEvvelixDeviceIds.remove(mlId);
                                handleDeviceLost(detectionString);
                            }
                        });
                    }
                }, 20000L);
                _evvelixDeviceIdDetectedTimeout.put(mlId, _timer);
            }
            return false;
        }
    };

    public EvvelixStateMachineUsdkVendorAdapter(Looper looper, Ble ble, Context context) {
        super("Evvelix",looper,ble);
        this.looper = looper;
        this.androidContext = context;
    }

    /**
     * Creates the SDK only once. Returns true if the SDK exists or was just created, and false if
     * the constructor threw, which leaves sdk null.
     */
    private boolean setupSdk() {
        if (sdk == null) {
            try {
                sdk = new MLBluetoothSDK("EVVELIX_SDK_LICENSE_PLACEHOLDER", androidContext);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void startDetector() {
        // Only installs the delegate; startScanning is called from the delegate's bluetoothReady.
        // If setupSdk failed, sdk is null, the next call throws, and this is reported as failure
        // 7000.
        try {
            setupSdk();
            sdk.setLockScannerDelegate(scannerDelegate);
            sdkIsScanning = true;
        } catch (Exception e) {
            e.printStackTrace();
            failDetection(7000, e.toString());
        }
    }

    @Override
    protected void stopDetector() {
        // Stopping and shutting down sit in separate try blocks, so a failure in one (7002 or
        // 7003) still lets the other run and the delegate is still detached.
        if (sdk != null && sdkIsScanning) {
            try {
                sdk.stopScanning();
            } catch (Exception e) {
                e.printStackTrace();
                failDetection(7002, e.toString());
            }
            try {
                sdk.stopSDK();
            } catch (Exception e) {
                e.printStackTrace();
                failDetection(7003, e.toString());
            }
            sdk.setLockScannerDelegate(null);
        }
        // Timers are cancelled even when the SDK never started. Clearing the map also makes any
        // task already posted to the looper see a mismatch and return.
        for (Timer timer : _evvelixDeviceIdDetectedTimeout.values()) {
            timer.cancel();
        }
        _evvelixDeviceIdDetectedTimeout.clear();
        sdkIsScanning = false;
        sdk = null;
    }

    @Override
    protected StateMachine createStateMachine(UsdkKey usdkKey, Runnable onSuccess, StateMachineDoneState done) {
        // All states share one DeviceSession and the sdk captured here, so setupSdk runs first.
        // The path is linear: key data, connect, operate approval, then battery read and unlock.
        // Any failure or cancel jumps straight to done.
        setupSdk();
        DeviceSession _deviceSession = new DeviceSession();
        StateMachineState vendorKeyDataReadyState = new StateMachineAwaitVendorKeyDataState();
        StateMachineState unlockApprovedState = new StateMachineAwaitOperateState();
        StateMachineState connectEvvelixState = new ConnectEvvelixState(this, _deviceSession, sdk);
        StateMachineState getBatteryAndUnlockState = new GetBatteryAndOperateEvvelixState(onSuccess, _deviceSession, sdk);

        vendorKeyDataReadyState.connectSucceedState(connectEvvelixState);
        vendorKeyDataReadyState.connectFailState(done);
        vendorKeyDataReadyState.connectCancelState(done);

        connectEvvelixState.connectSucceedState(unlockApprovedState);
        connectEvvelixState.connectFailState(done);
        connectEvvelixState.connectCancelState(done);

        unlockApprovedState.connectSucceedState(getBatteryAndUnlockState);
        unlockApprovedState.connectFailState(done);
        unlockApprovedState.connectCancelState(done);

        getBatteryAndUnlockState.connectSucceedState(done);
        getBatteryAndUnlockState.connectFailState(done);
        getBatteryAndUnlockState.connectCancelState(done);

        getBatteryAndUnlockState.setProgress(5);
        done.setProgress(6);

        return new StateMachine(
                "evvelix",
                usdkKey.id,
                debugVerbose,
                looper,
                vendorKeyDataReadyState,
                Arrays.asList(
                        connectEvvelixState,
                        unlockApprovedState,
                        getBatteryAndUnlockState
                ),
                done);
    }

    @Override
    protected String getPreoperateKey(UsdkKey usdkKey) {
        // Uses the same prefixing as detection, so the key's deviceIdentifier matches the string
        // that shouldConnect reports; without that field the result is null.
        Map<String, Object> keyData = UsdkKeyParser.parseVendorKeyData(usdkKey);
        if (keyData != null && keyData.containsKey("deviceIdentifier")) {
            return detectionStringFromEvvelixDeviceId((String)keyData.get("deviceIdentifier"));
        }
        return null;
    }

    @Override
    protected Double extractBattery(UsdkKey usdkKey, Map<Integer, byte[]> advertisingFields) {
        return null;
    }

    @Override
    protected boolean supportsDetect() {
        return true;
    }

    @Override
    protected boolean supportsLock() {
        return false;
    }

    @Override
    protected boolean supportsUnlock() {
        return true;
    }

    @Override
    protected String parseVendorDeviceId(String vendorId, Map<Integer, byte[]> advertisingFields) {
        // Evvelix devices are identified by the SDK id in shouldConnect, not from advertising
        // fields, so this returns null.
        return null;
    }

    @Override
    protected boolean shouldReportDeviceId() {
        return false;
    }
}
