/*
 * Runs two kinds of lock scan. The general scan reports each discovered lock as an activated
 * device, when its BLE address matches one in ConnectionHandler's ActivatedDeviceStore, or as a
 * new ScannedDevice2. The activation scan waits up to 20 seconds for the lock whose hex device id
 * equals a given string, then reports the stored activated device or starts association on a
 * ScannedDevice2. Android admin and key apps register callbacks with the LockSystem directly;
 * other app types go through IosScanHandler, which must be initialised. Activation state is shared
 * by the scan callbacks, the timeout thread and stopActivateScan.
 */
package com.dalvora.sweblelocksystem.dkeysdk.scan;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockConnection;
import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.LockNotFoundListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.ScanListener2;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.HexUtils;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceState2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.LockSession;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ScannedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.services.ConnectionHandler;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceScanner {

    private LockSystem lockSystem;
    private LockConnection generalCallback = null;
    private DeviceType appType;

    private LockConnection activateCallback;
    private IosScanHandler.ActivationScanCallback iosCallback;
    private LockNotFoundListener resultCallback;

    /**
     * Single thread on which timeoutRunnable fires, apart from the thread that delivers scan
     * results.
     */
    private final ScheduledExecutorService timeoutExecutor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> timeoutTask = null;

    /**
     * Set on the first matching advertisement so later ones in the same activation scan are
     * ignored; cleared by startActivateScan and by the activation callback's disconnect.
     */
    private boolean found = false;
    /**
     * Device whose association is in progress; only the first match creates one, and
     * stopActivateScan aborts it.
     */
    private ScannedDevice2 pendingDevice;

    public DeviceScanner(LockSystem system, DeviceType deviceType) {
        lockSystem = system;
        appType = deviceType;
        activateCallback = null;
        iosCallback = null;
        resultCallback = null;
        pendingDevice = null;
    }

    /**
     * Each call replaces generalCallback; stopGeneralScan acts on whichever callback is current,
     * and on the IosScanHandler path a second registration under "DkeyGeneralScanner" is ignored
     * there.
     */
    public void startGeneralScan(final ScanListener2 listener) {
        generalCallback = new LockConnection() {

            @Override
            public void connect(SweDevice lock, int multiple) {
                boolean actFound = false;
                // The flag is only a membership test; the device is then fetched again by address,
                // and stored devices need a non-null BLE address for this comparison.
                for (ActivatedDevice2 activatedDevice : ConnectionHandler.getInstance().getCallback().getDeviceList().getDevices()) {
                    if (activatedDevice.getBleAddress().equals(lock.getBleAddress())) {
                        actFound = true;
                    }
                }

                if (actFound) {
                    ActivatedDevice2 act = ConnectionHandler.getInstance().getCallback().findByAddress(lock.getBleAddress());
                    // When the store's lookup returns null, this discovery is not reported at all.
                    if (act != null) {
                        listener.activatedDeviceFound(act, multiple);
                    }


                } else {
                    ScannedDevice2 newItem = ScannedDevice2.create(lock.getDeviceId(), lock.getBleAddress(),
                            lock.getLocalName());
                    listener.deviceFound(newItem, multiple);
                }
            }

            @Override
            public void disconnect() {
                listener.onScanFinished();
                // Clearing the field makes a later stopGeneralScan do nothing once the scan has
                // ended.
                generalCallback = null;
            }

            @Override
            public String getIdentifier() {
                return "DkeyGeneralScanner";
            }

            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            public boolean isBusy() {
                return false;
            }
        };

        // Only the two Android app types use the LockSystem directly; any other type is routed
        // through IosScanHandler.
        if (appType != DeviceType.ANDROID_ADMIN_APP && appType != DeviceType.ANDROID_KEY_APP) {
            IosScanHandler.getInstance().registerCallback(generalCallback);
        } else {
            lockSystem.registerDeviceScanCb(generalCallback);
        }
    }

    public void stopGeneralScan() {
        if (generalCallback != null) {
            if (appType != DeviceType.ANDROID_ADMIN_APP && appType != DeviceType.ANDROID_KEY_APP) {
                IosScanHandler.getInstance().unregisterCallback(generalCallback);
            } else {
                lockSystem.unregisterDeviceScanCb(generalCallback);
            }
        }
    }

    /**
     * Precondition: startActivateScan has run, since timeoutTask is read here. A positive
     * remaining delay means the timeout has not fired; getDelay on a ScheduledThreadPoolExecutor
     * task is computed from its scheduled time, so a task cancelled early by a match still counts
     * and the callback is unregistered here. Once the timeout has fired, timeoutRunnable has
     * already unregistered, and only the cleanup below runs.
     */
    public void stopActivateScan() {
        if (timeoutTask.getDelay(TimeUnit.MILLISECONDS) > 0) {
            timeoutTask.cancel(true);
            if (appType != DeviceType.ANDROID_ADMIN_APP && appType != DeviceType.ANDROID_KEY_APP) {
                if (iosCallback != null) {
                    IosScanHandler.getInstance().unregisterCallback(iosCallback);
                }
            } else {
                if (activateCallback != null) {
                    lockSystem.unregisterDeviceScanCb(activateCallback);
                }
            }
        }

        // Any pending device has its association aborted even after the scan has stopped.
        if (pendingDevice != null) {
            pendingDevice.abortAssociation();
        }

        resultCallback = null;
        activateCallback = null;
    }

    /**
     * Fires 20 seconds after startActivateScan unless a match cancelled it. On the IosScanHandler
     * path it passes activateCallback, and since iosCallback reports activateCallback's
     * identifier, the registered iosCallback entry is removed while disconnect is called on
     * activateCallback itself.
     */
    final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            if (appType == DeviceType.ANDROID_ADMIN_APP || appType == DeviceType.ANDROID_KEY_APP) {
                lockSystem.unregisterDeviceScanCb(activateCallback);
            } else {
                IosScanHandler.getInstance().unregisterCallback(activateCallback);
            }

            resultCallback.onNotFound();

            // Clearing both fields detaches this scan so later calls do not reach its listener.
            resultCallback = null;
            activateCallback = null;
        }
    };

    /**
     * Resets the match state, schedules the 20000 ms timeout and registers a fresh
     * activateCallback; config is compared case-insensitively, so "00A1B2C3" matches a lock whose
     * toHex8 id is "00a1b2c3".
     */
    public void startActivateScan(final String config, final LockNotFoundListener listener) {
        found = false;
        pendingDevice = null;
        resultCallback = listener;

        timeoutTask = timeoutExecutor.schedule(timeoutRunnable, 20000, TimeUnit.MILLISECONDS);

        activateCallback = new LockConnection() {

            @Override
            public void connect(SweDevice lock, int multiple) {
                if (found) {
                    return;
                }
                if (HexUtils.toHex8(lock.getDeviceId()).toLowerCase().equals(config.toLowerCase())) {
                    found = true;
                    // Cancelling the timeout keeps it from reporting onNotFound once a match
                    // exists; association can still end in onActivationFailed or onNotFound
                    // through activateListener.
                    timeoutTask.cancel(true);

                    // Wraps the caller's listener: onActivated, onNotFound and onActivationFailed
                    // also unregister the platform scan callback, while onReady,
                    // onDeviceStateChanged and onWrongCode only forward and leave the scan
                    // registered.
                    LockNotFoundListener activateListener = new LockNotFoundListener() {
                        @Override
                        public void onActivated(ActivatedDevice2 activatedDevice) {
                            listener.onActivated(activatedDevice);

                            if (appType == DeviceType.ANDROID_ADMIN_APP || appType == DeviceType.ANDROID_KEY_APP) {
                                if (activateCallback != null) {
                                    lockSystem.unregisterDeviceScanCb(activateCallback);
                                }
                            } else {
                                if (iosCallback != null) {
                                    IosScanHandler.getInstance().unregisterCallback(iosCallback);
                                }
                            }
                        }

                        @Override
                        public void onNotFound() {
                            listener.onNotFound();
                            if (appType == DeviceType.ANDROID_ADMIN_APP || appType == DeviceType.ANDROID_KEY_APP) {
                                if (activateCallback != null) {
                                    lockSystem.unregisterDeviceScanCb(activateCallback);
                                }
                            } else {
                                if (iosCallback != null) {
                                    IosScanHandler.getInstance().unregisterCallback(iosCallback);
                                }
                            }
                        }

                        @Override
                        public void onReady(LockSession session) {
                            listener.onReady(session);
                        }

                        @Override
                        public void onActivationFailed() {
                            listener.onActivationFailed();
                            if (appType == DeviceType.ANDROID_ADMIN_APP || appType == DeviceType.ANDROID_KEY_APP) {
                                if (activateCallback != null) {
                                    lockSystem.unregisterDeviceScanCb(activateCallback);
                                }
                            } else {
                                if (iosCallback != null) {
                                    IosScanHandler.getInstance().unregisterCallback(iosCallback);
                                }
                            }
                        }

                        @Override
                        public void onDeviceStateChanged(DeviceState2 state) {
                            listener.onDeviceStateChanged(state);
                        }

                        @Override
                        public void onWrongCode() {
                            listener.onWrongCode();
                        }
                    };

                    boolean dtagActivated = false;
                    // Same membership test as the general scan; a lock already in the
                    // ActivatedDeviceStore skips association.
                    for (ActivatedDevice2 activatedDevice : ConnectionHandler.getInstance().getCallback().getDeviceList().getDevices()) {
                        if (activatedDevice.getBleAddress().equals(lock.getBleAddress())) {
                            dtagActivated = true;
                        }
                    }

                    if (dtagActivated) {
                        ActivatedDevice2 item = ConnectionHandler.getInstance().getCallback().findByAddress(lock.getBleAddress());
                        // The stored device is reported at once, then stopActivateScan unregisters
                        // the scan and clears the listener fields.
                        activateListener.onActivated(item);
                        stopActivateScan();
                    } else {
                        // Association starts once per activation scan, connecting the new device
                        // with activateListener.
                        if (pendingDevice == null) {
                            pendingDevice = ScannedDevice2.create(lock.getDeviceId(), lock.getBleAddress(), lock.getLocalName());
                            pendingDevice.connectWithListener(activateListener);
                        }
                    }

                }
            }

            @Override
            public void disconnect() {
                // A discovery pass that ended without a match reports onNotFound; found is cleared
                // so a later pass starts unmatched.
                if (!found) {
                    listener.onNotFound();
                }
                found = false;
            }

            @Override
            public String getIdentifier() {
                return "DkeyActivateDeviceScanner";
            }

            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            public boolean isBusy() {
                return false;
            }
        };

        if (appType == DeviceType.ANDROID_ADMIN_APP || appType == DeviceType.ANDROID_KEY_APP) {
            lockSystem.registerDeviceScanCb(activateCallback);
        } else {

            // Adapter that reads the activateCallback field at call time, so an entry
            // IosScanHandler kept from an earlier activation scan still reaches the newest
            // callback.
            iosCallback = new IosScanHandler.ActivationScanCallback() {
                @Override
                public void connect(SweDevice lock, int multiple) {
                    activateCallback.connect(lock, multiple);
                }

                @Override
                public void disconnect() {
                    activateCallback.disconnect();
                }

                @Override
                public boolean isConnected() {
                    return activateCallback.isConnected();
                }

                @Override
                public boolean isBusy() {
                    return activateCallback.isBusy();
                }

                @Override
                public String getIdentifier() {
                    return activateCallback.getIdentifier();
                }

                @Override
                public boolean shouldRestartScan() {
                    // Returning true makes IosScanHandler stop and restart the LockSystem scan
                    // after each discovery while this callback is registered.
                    return true;
                }
            };

            IosScanHandler.getInstance().registerCallback(iosCallback);
        }
    }


}
