package com.dalvora.sweblelocksystem.dkeysdk.association.controller;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.ActivationListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.LockSession;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ScannedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;

/**
 * Runs the key app's association with one scanned lock at a time through the lock system.
 */
public class AssociationController {

    private static AssociationController instance;

    private final LockSystem lockSystem;
    private SweDevice associating;

    private AssociationController(LockSystem lockSystem) {
        this.lockSystem = lockSystem;
    }

    public static void initialize(LockSystem lockSystem) {
        instance = new AssociationController(lockSystem);
    }

    public static AssociationController getInstance() {
        return instance;
    }

    public void startAssociation(ScannedDevice2 device, ActivationListener listener) {
        associating = new SweDevice(device.getDeviceId(), device.getBleAddress());
        lockSystem.keyAppAssociateDetector(associating);
    }

    public void abortAssociation(ScannedDevice2 device) {
        if (associating != null && associating.getDeviceId() == device.getDeviceId()) {
            lockSystem.keyAppAssociateAbort(associating);
            associating = null;
        }
    }

    public void submitPin(LockSession session, String pin) {
        if (associating != null && associating.getDeviceId() == session.getLockId()) {
            lockSystem.associatePinEntry(associating, pin);
        }
    }
}
