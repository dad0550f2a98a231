/*
 * Exposes the dKey SDK's public entry point as a process-wide singleton that wraps a
 * ConnectionHandler and converts its internal callbacks and models into the view-layer listener
 * and viewmodel types. initialize() must run once before getInitializedInstance() returns anything
 * but null. The constructor wires up the lock system, storage and scan helpers, then fills
 * DeviceStoreImpl with the stored activated devices. The activation and scan methods wrap the
 * caller's listener in adapters that convert each device through DeviceStoreImpl before forwarding
 * it. Activation tracks the attempt in progress in mCurrentDeviceActivator until a terminal
 * callback or abort() clears it.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.api;

import android.content.Context;
import android.util.Log;

import com.dalvora.sweblelocksystem.dkeysdk.api.CentralLockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.model.SwVersion;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.association.services.ConnectionHandler;
import com.dalvora.sweblelocksystem.dkeysdk.scan.IosScanHandler;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.LockNotFoundListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.ScanListener2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceList;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceState2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.LockSession;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ScannedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.permissions.PermissionsChecker;
import com.dalvora.sweblelocksystem.dkeysdk.storage.LocalBroadcastReceiver;
import com.dalvora.sweblelocksystem.dkeysdk.storage.SecurePreferences;
import com.dalvora.sweblelocksystem.dkeysdk.storage.DeviceStoreImpl;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.ActivateDeviceListener;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.DkeyDataListener;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.ScanListener;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ActivatedDevices;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.DeviceActivator;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.DeviceState;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ScannedConnectedDevice;

public class DkeyService {
    private static final String TAG = "DkeyService";
    private static DkeyService instance = null;

    /**
     * Only the first call creates the instance; later calls log an error and keep the first
     * instance, so their context and appTag are ignored.
     */
    public static void initialize(Context context, String appTag) {
        if (instance == null) {
            instance = new DkeyService(context, appTag);
        } else {
            Log.e(TAG, "DkeyService has already been initialized");
        }
    }

    /**
     * Returns null after logging if initialize() has not run yet, so callers must make sure
     * initialization happens first.
     */
    public static DkeyService getInitializedInstance() {
        if (instance == null) {
            Log.e(TAG, "instance is null, forgot to run initialize()?");
        }
        return instance;
    }

    /**
     * Passed to CentralLockSystem in the constructor and returned by getVersion().
     */
    private SwVersion sdkVersion = new SwVersion("2.0.1");
    /**
     * Read each time a blob arrives, so a listener added after construction still receives later
     * blobs; blobs arriving while this is null are dropped.
     */
    private DkeyDataListener mDkeyDataListener = null;
    /**
     * Holds the activator of the latest activation attempt; it is reset to null when that attempt
     * activates, fails, is not found, or is aborted.
     */
    private DeviceActivator mCurrentDeviceActivator = null;

    private CentralLockSystem mLock;
    private ConnectionHandler dkeyServiceGeneral;
    private Context mContext;

    private DkeyService(Context context, String appTag) {
        // A missing permission is only logged; construction continues regardless.
        String missingPermission = PermissionsChecker.checkMissingPermission(context);
        if (missingPermission != null) {
            Log.e(TAG, "Are you missing these permissions? => " + missingPermission);
        }
        mContext = context;

        // Created first because IosScanHandler.init and ConnectionHandler.init both receive it.
        mLock = new CentralLockSystem(context, sdkVersion, DeviceType.ANDROID_KEY_APP, appTag);
        SecurePreferences.initialize(context, appTag);
        LocalBroadcastReceiver.initialize(mContext);
        IosScanHandler.init(mLock);
        dkeyServiceGeneral = ConnectionHandler.init(mLock, DeviceType.ANDROID_KEY_APP, DeviceStoreImpl.getInstance());

        {
            String hello_message = String.format("Hello %s, welcome to the dKey Android SDK! Enjoy your experience!", dkeyServiceGeneral.getVersion());
            String initialize_message = String.format("Initializing SDK with version: %s", sdkVersion.asString());
        }

        dkeyServiceGeneral.setBlobListener(new ConnectionHandler.BlobListener() {
            @Override
            public void sendBlob(String blob) {
                if (mDkeyDataListener != null) {
                    mDkeyDataListener.relayDkeyData(blob);
                }
            }
        });

        // Loads the stored activated devices and caches both the raw list and its view form in
        // DeviceStoreImpl, the same steps getActivatedDevices() runs, so the store is populated
        // from construction onward.
        DeviceList deviceList = dkeyServiceGeneral.getScanner().loadActivatedDevices();
        DeviceStoreImpl.getInstance().setDeviceList(deviceList);

        ActivatedDevices activatedDevices = ActivatedDevices.build(DeviceStoreImpl.getInstance().toViewActivatedList(deviceList.getDevices()));
        DeviceStoreImpl.getInstance().setActivatedDevices(activatedDevices);
    }

    /**
     * Starts an activation scan for macAddress and forwards each internal event to listener after
     * converting models to view types; onReady hands the caller a ScannedConnectedDevice so it can
     * send the code itself.
     */
    public DeviceActivator activateDevice(String macAddress, final ActivateDeviceListener listener) {
        LockNotFoundListener lockNotFoundListener = new LockNotFoundListener() {
            @Override
            public void onActivated(ActivatedDevice2 device) {
                mCurrentDeviceActivator = null;
                listener.onActivated(DeviceStoreImpl.getInstance().findViewActivated(device));
            }

            @Override
            public void onActivationFailed() {
                mCurrentDeviceActivator = null;
                listener.onActivationFailed();
            }

            @Override
            public void onDeviceStateChanged(DeviceState2 state) {
                // Maps by constant name, so DeviceState2 and DeviceState must share names; valueOf
                // throws IllegalArgumentException otherwise.
                listener.onDeviceStateChanged(DeviceState.valueOf(state.name()));
            }

            @Override
            public void onNotFound() {
                mCurrentDeviceActivator = null;
                listener.onNotFound();
            }

            @Override
            public void onReady(LockSession lockSession) {
                listener.onReady(DeviceStoreImpl.getInstance().toViewScannedConnected(lockSession));
            }

            @Override
            public void onWrongCode() {
                listener.onWrongCode();
            }
        };
        dkeyServiceGeneral.getDeviceRegistry().startActivateScan(macAddress, lockNotFoundListener);
        // Starting another activation replaces this reference; abort() on the returned object
        // clears the field and stops the registry's activation scan.
        mCurrentDeviceActivator = new DeviceActivator() {
            @Override
            public void abort() {
                mCurrentDeviceActivator = null;
                dkeyServiceGeneral.getDeviceRegistry().stopActivateScan();
            }
        };
        return mCurrentDeviceActivator;
    }


    /**
     * Same flow as activateDevice, except that onReady sends code to the device automatically and
     * listener.onReady is never called.
     */
    public DeviceActivator activateDeviceWithCode(String macAddress, final String code, final ActivateDeviceListener listener) {
        LockNotFoundListener lockNotFoundListener = new LockNotFoundListener() {
            @Override
            public void onActivated(ActivatedDevice2 device) {
                mCurrentDeviceActivator = null;
                listener.onActivated(DeviceStoreImpl.getInstance().findViewActivated(device));
            }

            @Override
            public void onActivationFailed() {
                mCurrentDeviceActivator = null;
                listener.onActivationFailed();
            }

            @Override
            public void onDeviceStateChanged(DeviceState2 state) {
                listener.onDeviceStateChanged(DeviceState.valueOf(state.name()));
            }

            @Override
            public void onNotFound() {
                mCurrentDeviceActivator = null;
                listener.onNotFound();
            }

            @Override
            public void onReady(LockSession lockSession) {
                ScannedConnectedDevice device = DeviceStoreImpl.getInstance().toViewScannedConnected(lockSession);
                device.sendCode(code);
            }

            @Override
            public void onWrongCode() {
                listener.onWrongCode();
            }
        };
        dkeyServiceGeneral.getDeviceRegistry().startActivateScan(macAddress, lockNotFoundListener);
        mCurrentDeviceActivator = new DeviceActivator() {
            @Override
            public void abort() {
                mCurrentDeviceActivator = null;
                dkeyServiceGeneral.getDeviceRegistry().stopActivateScan();
            }
        };
        return mCurrentDeviceActivator;
    }


    /**
     * Registers a device directly without scanning, using the current count of stored activated
     * devices as its id; for example, 3 stored devices give id 3.
     */
    public void addDevice(String macAddress, long name) {

        int id = dkeyServiceGeneral.getScanner().loadActivatedDevices().getDevices().size();

        // macAddress must be plain hex digits with no separators and must not exceed
        // Long.MAX_VALUE; for example, "A1B2C3" parses to 10597059, while "A1:B2" throws
        // NumberFormatException.
        long identifier = Long.parseLong(macAddress, 16);

        ActivatedDevice2 device = ConnectionHandler.getInstance().createActivateDevice(identifier, "UNKNOWN-" + macAddress, id, name);
        ConnectionHandler.getInstance().activateDevice(device);
    }

    public void addDkeyDataListener(DkeyDataListener dkeyDataListener) {
        this.mDkeyDataListener = dkeyDataListener;
    }

    /**
     * Reloads from the scanner on every call and refreshes DeviceStoreImpl's cached raw and view
     * lists before returning the view list.
     */
    public ActivatedDevices getActivatedDevices() {
        DeviceList deviceList = dkeyServiceGeneral.getScanner().loadActivatedDevices();
        DeviceStoreImpl.getInstance().setDeviceList(deviceList);

        ActivatedDevices activatedDevices = ActivatedDevices.build(DeviceStoreImpl.getInstance().toViewActivatedList(deviceList.getDevices()));
        DeviceStoreImpl.getInstance().setActivatedDevices(activatedDevices);

        return activatedDevices;
    }

    /**
     * Reports the version fixed in sdkVersion, not the one ConnectionHandler.getVersion() returns.
     */
    public String getVersion() {
        return sdkVersion.asString();
    }

    public boolean isValidCode(String code) {
        return dkeyServiceGeneral.isValidCode(code);
    }

    public boolean isValidDeviceId(String id) {
        return dkeyServiceGeneral.isValidHexId(id);
    }

    /**
     * Starts a general scan; activated devices are resolved to their cached view form through
     * findViewActivated, other devices are converted with toViewScanned, and rssi values pass
     * through unchanged.
     */
    public void scanForDevices(final ScanListener listener) {
        ScanListener2 scanListener2 = new ScanListener2() {
            @Override
            public void activatedDeviceFound(ActivatedDevice2 device, int rssi) {
                listener.activatedDeviceFound(DeviceStoreImpl.getInstance().findViewActivated(device), rssi);
            }

            @Override
            public void deviceFound(ScannedDevice2 device, int rssi) {
                listener.deviceFound(DeviceStoreImpl.getInstance().toViewScanned(device), rssi);
            }

            public void onScanFailed(int errorCode) {
                listener.onScanFailed(errorCode);
            }

            @Override
            public void onScanFinished() {
                listener.onScanFinished();
            }
        };
        dkeyServiceGeneral.getDeviceRegistry().startGeneralScan(scanListener2);
    }

    /**
     * Stops the general scan started by scanForDevices; activation scans are stopped through
     * DeviceActivator.abort() instead.
     */
    public void stopScanForDevices() {
        dkeyServiceGeneral.getDeviceRegistry().stopGeneralScan();
    }
}
