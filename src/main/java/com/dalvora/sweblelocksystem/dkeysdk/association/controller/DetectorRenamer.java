/*
 * Keeps one shared instance bound to a LockSystem and applies a rename result to a stored
 * detector. Each call to create replaces the static instance, and getInstance returns whichever
 * was created last, or null before the first create. updateDetectorName matches the activated
 * device to a detector by BLE address, writes the result code and message to the detector, the
 * preferences and the device's extra info, and then reports through the callbacks and the
 * ConnectionHandler listener.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.controller;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivationBuilder.ActivationFailureCallback;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivationBuilder.ActivationSuccessCallback;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ErrorInfo;
import com.dalvora.sweblelocksystem.dkeysdk.association.services.ConnectionHandler;
import com.dalvora.sweblelocksystem.dkeysdk.storage.SecurePreferences;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;

public class DetectorRenamer {
    private static DetectorRenamer instance;

    private LockSystem lockSystem;

    private DetectorRenamer() {
    }

    public static DetectorRenamer create(LockSystem lockSystem) {
        instance = new DetectorRenamer();
        instance.setLockSystem(lockSystem);

        return instance;
    }

    private void setLockSystem(LockSystem lockSystem) {
        this.lockSystem = lockSystem;
    }

    public static DetectorRenamer getInstance() {
        return instance;
    }

    public void updateDetectorName(ActivatedDevice2 activatedDevice, ErrorInfo errorInfo, ActivationSuccessCallback successCallback, ActivationFailureCallback failureCallback) {
        SweDevice dev = null;
        // The loop does not stop at a match, so if several detectors share the address, the last
        // one returned by getAllDetectors is used.
        for (SweDevice tmpDev : lockSystem.getAllDetectors()) {
            if (tmpDev.getBleAddress().equals(activatedDevice.getBleAddress())) {
                dev = tmpDev;
            }
        }

        if (dev != null) {
            dev.setUnlockTimeout(errorInfo.getCode());
            lockSystem.updateDetector(dev);
            // The message is stored per device under "name_" followed by the device id; for
            // example, id 42 gives the key name_42.
            SecurePreferences.getInstance().putString("name_" + dev.getDeviceId(), errorInfo.getMessage());

            // successCallback may be null and is then skipped, but the ConnectionHandler listener
            // below is notified in either case.
            if (successCallback != null) {
                successCallback.onSuccess();
            }

            activatedDevice.getExtraInfo().setMessage(errorInfo.getMessage());
            activatedDevice.getExtraInfo().setCode(errorInfo.getCode());
            ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
        } else {
            // When no detector matches, nothing is stored and only failureCallback runs.
            failureCallback.onFailure();
        }
    }
}
