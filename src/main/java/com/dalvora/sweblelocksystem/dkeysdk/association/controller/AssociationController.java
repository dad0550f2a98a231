package com.dalvora.sweblelocksystem.dkeysdk.association.controller;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackGroup;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackGroupEntry;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackRegistry;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultCallback;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultData;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.ActivationListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceList;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceState2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.LockSession;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ScannedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.services.ConnectionHandler;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the key app's association with one scanned lock at a time through the lock system, and
 * tells the listener given with it what the lock system reports: the link state, the PIN request
 * (onReady), a wrong PIN, and the association procedure's result.
 */
public class AssociationController {

    private static AssociationController instance;

    private final LockSystem lockSystem;
    private SweDevice associating;
    private ActivationListener listener;

    private final ResultCallback receiver = new ResultCallback() {
        @Override
        public void onResult(ResultData result) {
            ActivationListener current = listener;
            if (current == null) {
                return;
            }
            if (LockSystem.ACTION_ASSOCIATION_PIN_REQUESTED.equals(result.getName())) {
                current.onReady(LockSession.create(associating.getDeviceId(), associating.getLocalName(), null));
            } else if (LockSystem.ACTION_WRONG_ASSOCIATION_PIN.equals(result.getName())) {
                current.onWrongCode();
            } else if (LockSystem.ACTION_PROCEDURE_RESULT.equals(result.getName())) {
                // The result names neither the procedure nor the lock. The lock system empties the
                // association's slot before it sends the result, so a result that comes while the
                // slot is still filled is another lock's.
                if (associating.getProcedure() != null) {
                    return;
                }
                listener = null;
                if (result.getInt(LockSystem.EXTRA_PROCEDURE_RESULT, 4) == LockSystem.PROCEDURE_RESULT_SUCCESS) {
                    // The new lock is now among the lock system's detectors. The store is
                    // reloaded, so the activated device handed on is the stored one.
                    DeviceList devices = ConnectionHandler.getInstance().getScanner().loadActivatedDevices();
                    ConnectionHandler.getInstance().getCallback().onDevicesUpdated(devices);
                    current.onActivated(ConnectionHandler.getInstance().getCallback().findByAddress(associating.getBleAddress()));
                } else {
                    current.onActivationFailed();
                }
            } else if (associating.getBleAddress().equals(result.getString(LockSystem.EXTRA_DEVICE_ADDR))) {
                // State codes: 0 disconnected, 2 and 4 connecting, 5 connected
                switch (result.getInt(LockSystem.EXTRA_CONNECTION_STATE, 0)) {
                    case 0:
                        current.onDeviceStateChanged(DeviceState2.DISCONNECTED);
                        break;
                    case 2:
                    case 4:
                        current.onDeviceStateChanged(DeviceState2.CONNECTING);
                        break;
                    case 5:
                        current.onDeviceStateChanged(DeviceState2.CONNECTED);
                        break;
                }
            }
        }
    };

    private AssociationController(LockSystem lockSystem) {
        this.lockSystem = lockSystem;
        // Registered before ConnectionHandler's dispatchAll. The result and connection state
        // groups' extras come from the first controller that lists them.
        List<CallbackGroup> groups = new ArrayList<>();
        for (String action : Arrays.asList(LockSystem.ACTION_ASSOCIATION_PIN_REQUESTED, LockSystem.ACTION_WRONG_ASSOCIATION_PIN,
                LockSystem.ACTION_PROCEDURE_RESULT, LockSystem.ACTION_CONNECTION_STATE_CHANGED)) {
            CallbackGroup group = new CallbackGroup();
            group.setName(action);
            groups.add(group);
        }
        CallbackGroupEntry entry = new CallbackGroupEntry();
        entry.setCallback(receiver);
        entry.setEntries(groups);
        CallbackRegistry.getInstance().register(entry);
    }

    public static void initialize(LockSystem lockSystem) {
        instance = new AssociationController(lockSystem);
    }

    public static AssociationController getInstance() {
        return instance;
    }

    public void startAssociation(ScannedDevice2 device, ActivationListener listener) {
        associating = new SweDevice(device.getDeviceId(), device.getBleAddress());
        associating.setLocalName(device.getName());
        this.listener = listener;
        lockSystem.keyAppAssociateDetector(associating);
    }

    public void abortAssociation(ScannedDevice2 device) {
        if (associating != null && associating.getDeviceId() == device.getDeviceId()) {
            lockSystem.keyAppAssociateAbort(associating);
            associating = null;
            listener = null;
        }
    }

    public void submitPin(LockSession session, String pin) {
        if (associating != null && associating.getDeviceId() == session.getLockId()) {
            lockSystem.associatePinEntry(associating, pin);
        }
    }
}
