/*
 * Connects the lock SDK's scanning and broadcast results to app-level listeners for activated
 * devices. A single instance, built by create, registers one ResultCallback for eight named result
 * groups, and that callback turns connection, lock, door, procedure-result, credential and
 * password events into calls on unlockListener and/or procedureListener while mirroring them into
 * activatedDevice and pushing it through ConnectionHandler's callback. unlock and scanFirstUnlock
 * start an operation only while both listeners are null; a PROCEDURE_RESULT or the scan timeout
 * clears them again. Scanning registers with lockSystem for the two Android app types and with
 * IosScanHandler for any other type, and scanFirstUnlock also arms a 15 s timeout that ends an
 * unmatched scan.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.controller;

import com.dalvora.sweblelocksystem.dkeysdk.api.LockConnection;
import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackGroup;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackGroupEntry;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.CallbackRegistry;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultCallback;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultData;
import com.dalvora.sweblelocksystem.dkeysdk.association.broadcast.ResultValue;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.ActivatedDeviceScanListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.OperationListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.callback.UnlockListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.CredentialsSink;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.Device;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceList;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceState2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DoorState;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ErrorInfo;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.LockState2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.OperationResult;
import com.dalvora.sweblelocksystem.dkeysdk.database.ExtraValue;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorPosition;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockState3;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockUtils2;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.SessionResult;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.ModeChangeHandler;
import com.dalvora.sweblelocksystem.dkeysdk.scan.IosScanHandler;
import com.dalvora.sweblelocksystem.dkeysdk.association.services.ConnectionHandler;
import com.dalvora.sweblelocksystem.dkeysdk.storage.SecurePreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds one operation at a time: the listener fields act as the busy flag, and detector and
 * activatedDevice describe the lock and model the current operation works on.
 */
public class DkeyConnectionHandler {

    /**
     * Set by create. getInstance returns null until create has run, and each later create replaces
     * it with a newly built handler.
     */
    private static DkeyConnectionHandler instance;
    private LockSystem lockSystem;
    private DeviceType appType;
    /**
     * Filled by loadActivatedDevices; startActivatedScan and removeActivatedDevice read it, so
     * loadActivatedDevices must have run before either is used.
     */
    private DeviceList activatedDevices=null;
    /**
     * The scan callback from startActivatedScan; it is non-null only between that call and
     * stopActivatedScan.
     */
    private LockConnection activatedScanner = null;

    /**
     * unlockListener is set by unlock and scanFirstUnlock; the receiver and the timeout report to
     * whichever listener is non-null, and both are cleared on PROCEDURE_RESULT or timeout so the
     * next operation can start.
     */
    private UnlockListener unlockListener = null;
    private OperationListener procedureListener = null;
    /**
     * Model the receiver updates and passes to onDeviceUpdated; while it is null the receiver
     * ignores every result.
     */
    private ActivatedDevice2 activatedDevice = null;

    /**
     * Static and single-threaded, so every instance shares it; it only runs timeLeftTask, and
     * pollTask keeps the most recently scheduled run so PROCEDURE_RESULT can cancel it.
     */
    private static final ScheduledExecutorService scheduler  = Executors.newScheduledThreadPool(1);
    private static ScheduledFuture<?> pollTask = null ;

    /**
     * SweDevice of the current operation, set by unlock or by a scan match and cleared on
     * PROCEDURE_RESULT; stopProcedure and sendProcedureData act only when its BLE address equals
     * the given device's.
     */
    private SweDevice detector = null;

    public static DkeyConnectionHandler getInstance() {
        return instance;
    }

    /**
     * Unregisters through the same platform branch that startActivatedScan used to register;
     * calling it with no scan running only logs an error.
     */
    public void stopActivatedScan() {
        if(activatedScanner != null) {
            if (appType == DeviceType.ANDROID_ADMIN_APP || appType == DeviceType.ANDROID_KEY_APP) {
                lockSystem.unregisterDeviceScanCb(activatedScanner);
            } else {
                IosScanHandler.getInstance().unregisterCallback(activatedScanner);
            }
            activatedScanner = null;
        }
        else{
            Logger2.logError("ActivatedDevices","Tried to stop activated scan when it wasnt running!");
        }
    }

    /**
     * Called by unlockDetector right after the unlock request, so a matched lock ends the scan and
     * the 15 s timeout together; cancel(true) also interrupts the timeout if it is already
     * running.
     */
    public void stopScanning() {
        if(scanner != null) {
            if (appType == DeviceType.ANDROID_ADMIN_APP || appType == DeviceType.ANDROID_KEY_APP) {
                lockSystem.unregisterDeviceScanCb(scanner);
            } else {
                IosScanHandler.getInstance().unregisterCallback(scanner);
            }
            scanner = null;
        }
        if (timeoutFuture != null){
            timeoutFuture.cancel(true);
        }
    }

    /**
     * Per-instance timer for the scanFirstUnlock timeout; timeoutFuture is the pending run that
     * stopScanning cancels.
     */
    private final ScheduledExecutorService timeoutScheduler  = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> timeoutFuture = null;
    /**
     * Runs 15000 ms after scanFirstUnlock. It locks on the handler, the same monitor as the
     * synchronized unlockDetector, so the scan is ended either by the unlock or by this task, not
     * both.
     */
    final Runnable timeoutTask = new Runnable() {
        public void run() {
            // A lock found at the same moment either unlocks first (and scanner is null here) or
            // finds scanner null in unlockDetector and does not unlock.
            synchronized (DkeyConnectionHandler.this) {
                // A null scanner means unlockDetector or stopScanning already ended the scan, so
                // nothing is reported.
                if(scanner != null) {

                    if (appType == DeviceType.ANDROID_ADMIN_APP || appType == DeviceType.ANDROID_KEY_APP) {
                        lockSystem.unregisterDeviceScanCb(scanner);
                    } else {
                        IosScanHandler.getInstance().unregisterCallback(scanner);
                    }
                    scanner = null;
                    // procedureListener takes precedence: when both are set, only it hears
                    // DISCONNECTED followed by TIMEOUT.
                    if(procedureListener != null){
                        procedureListener.onDeviceStateChanged(DeviceState2.DISCONNECTED);
                        procedureListener.onFinished(OperationResult.TIMEOUT);
                    }
                    else if(unlockListener != null){
                        unlockListener.onDeviceStateChanged(DeviceState2.DISCONNECTED);
                        unlockListener.onFinished(OperationResult.TIMEOUT);
                    }
                    // Clearing both listeners frees the handler for the next unlock or
                    // scanFirstUnlock; detector and activatedDevice are left as they are.
                    procedureListener = null;
                    unlockListener = null;
                    scanner = null;
                }
            }
        }
    };

    /**
     * The scanFirstUnlock callback. Being non-null also marks a scan in progress, which
     * unlockDetector and timeoutTask check before acting.
     */
    private LockConnection scanner = null;

    /**
     * Schedules its own next run before checking anything, so once started by
     * ACTION_PROCEDURE_READY_CMDS it repeats every 1000 ms, even while the check fails, until
     * PROCEDURE_RESULT cancels pollTask.
     */
    final Runnable timeLeftTask = new Runnable() {
        @Override
        public void run() {
            pollTask = scheduler.schedule(timeLeftTask, 1000, TimeUnit.MILLISECONDS);
            if (detector != null && detector.getProcedure() != null && procedureListener != null) {
                // Integer division truncates: a real locking timeout of 12500 ms gives 12 seconds.
                // The seconds are carried in the device's retry count, which PROCEDURE_RESULT
                // resets to 0.
                int seconds = detector.getProcedure().getRealLockingTimeout() / 1000;
                activatedDevice.setRetryCount(seconds);
                ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                procedureListener.onTimeLeft(seconds);
            }
        }
    };

    /**
     * Dispatches each broadcast by its action name. Every branch reads the current listener and
     * detector fields, and whatever branch runs, the device model is pushed through
     * onDeviceUpdated once more at the end.
     */
    private ResultCallback receiver = new ResultCallback() {
        public void onResult(ResultData result) {
            if(activatedDevice!=null) {
                if (result.getName().equals("com.dalvora.sweblelocksystem.centrallib.action.CONNECTION_STATE_CHANGED")) {
                    // A missing extra yields 0, which is handled as disconnected.
                    int state = result.getInt("com.dalvora.sweblelocksystem.centrallib.extra.CONNECTION_STATE", 0);
                    result.getString("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ADDR");

                    // State codes: 0 disconnected, 2 and 4 connecting, 5 connected
                    if (unlockListener != null) {
                        // Codes outside the cases below, such as 1 or 3, leave the connection
                        // state and listener untouched.
                        switch (state) {
                            case 0:
                                activatedDevice.setConnectionState(DeviceState2.DISCONNECTED);
                                unlockListener.onDeviceStateChanged(DeviceState2.DISCONNECTED);
                                break;
                            case 2:
                            case 4:
                                activatedDevice.setConnectionState(DeviceState2.CONNECTING);
                                unlockListener.onDeviceStateChanged(DeviceState2.CONNECTING);
                                break;
                            case 5:
                                activatedDevice.setConnectionState(DeviceState2.CONNECTED);
                                unlockListener.onDeviceStateChanged(DeviceState2.CONNECTED);
                                break;

                        }
                    }
                    // Same mapping as for the unlock listener, so with both listeners set the
                    // model is written twice with the same value.
                    if (procedureListener != null) {
                        switch (state) {
                            case 0:
                                activatedDevice.setConnectionState(DeviceState2.DISCONNECTED);
                                procedureListener.onDeviceStateChanged(DeviceState2.DISCONNECTED);
                                break;
                            case 2:
                            case 4:
                                activatedDevice.setConnectionState(DeviceState2.CONNECTING);
                                procedureListener.onDeviceStateChanged(DeviceState2.CONNECTING);
                                break;
                            case 5:
                                activatedDevice.setConnectionState(DeviceState2.CONNECTED);
                                procedureListener.onDeviceStateChanged(DeviceState2.CONNECTED);
                                break;

                        }
                    }
                } else if (result.getName().equals("com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_STATUS_UPDATED") || result.getName().equals("com.dalvora.sweblelocksystem.centrallib.action.INITIAL_NOTIFICATIONS_SET")) {
                    // Both UNLOCK_STATUS_UPDATED and INITIAL_NOTIFICATIONS_SET land here. The lock
                    // state is read from the detector's notifications rather than from the result,
                    // so nothing happens while detector is null.
                    if (detector != null) {
                        LockStatus lockStatus = detector.getNotifications().getUnlockStatus();

                        if (unlockListener != null) {
                            // On INITIAL_NOTIFICATIONS_SET the unlock listener is not told of an
                            // unlock; instead the stored lockAfterUnlock flag is synced to the
                            // lock's unlock mode. LOCKED mode with flag 0 sets 1, persists it
                            // through updateDetector and sets autoUnlock; any other mode with flag
                            // 1 sets 0. Flag values other than 0 and 1 are left alone.
                            if (result.getName().equals("com.dalvora.sweblelocksystem.centrallib.action.INITIAL_NOTIFICATIONS_SET")) {
                                if (detector.getNotifications().getUnlockMode() == LockState3.LOCKED) {
                                    if (detector.getLockAfterUnlock() == 0) {
                                        detector.setLockAfterUnlock(1);
                                        lockSystem.updateDetector(detector);
                                        activatedDevice.setAutoUnlock(true);
                                        ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                    }
                                } else {
                                    if (detector.getLockAfterUnlock() == 1) {
                                        detector.setLockAfterUnlock(0);
                                        lockSystem.updateDetector(detector);
                                        activatedDevice.setAutoUnlock(false);
                                        ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                    }
                                }
                            } else {
                                // Both UNLOCKED and UNLOCKED_SECURITY_LOCKED count as unlocked.
                                // The reported time is the procedure's real locking timeout, or
                                // 5000 when no procedure exists; other statuses send the unlock
                                // listener nothing.
                                if (lockStatus == LockStatus.UNLOCKED || lockStatus == LockStatus.UNLOCKED_SECURITY_LOCKED) {
                                    if (detector.getProcedure() != null) {
                                        unlockListener.onUnlocked(detector.getProcedure().getRealLockingTimeout());
                                    } else {
                                        unlockListener.onUnlocked(5000);
                                    }
                                }
                            }
                        }
                        // Maps UNLOCKED to UNLOCKED, UNLOCKED_SECURITY_LOCKED to
                        // UNLOCKED_HOOK_OUT, LOCKED to LOCKED and SECURITY_LOCKED to
                        // LOCKED_HOOK_OUT; any other status leaves the model's lock state
                        // unchanged.
                        if (procedureListener != null) {
                            if (lockStatus == LockStatus.UNLOCKED) {

                                activatedDevice.setLockState(LockState2.UNLOCKED);
                                ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                procedureListener.onLockStateChanged(LockState2.UNLOCKED);
                            } else if (lockStatus == LockStatus.UNLOCKED_SECURITY_LOCKED) {

                                activatedDevice.setLockState(LockState2.UNLOCKED_HOOK_OUT);
                                ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                procedureListener.onLockStateChanged(LockState2.UNLOCKED_HOOK_OUT);
                            } else if (lockStatus == LockStatus.LOCKED) {

                                activatedDevice.setLockState(LockState2.LOCKED);
                                ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                procedureListener.onLockStateChanged(LockState2.LOCKED);
                            } else if (lockStatus == LockStatus.SECURITY_LOCKED) {

                                activatedDevice.setLockState(LockState2.LOCKED_HOOK_OUT);
                                ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                procedureListener.onLockStateChanged(LockState2.LOCKED_HOOK_OUT);
                            }

                            // The door position is reported together with each lock-status event;
                            // a position other than OPEN or CLOSED changes nothing.
                            DoorPosition doorPosition = detector.getNotifications().getDoorPosition();
                            if (doorPosition == DoorPosition.OPEN) {
                                activatedDevice.setDoorState(DoorState.OPEN);
                                ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                procedureListener.onDoorStateChanged(DoorState.OPEN);
                            } else if (doorPosition == DoorPosition.CLOSED) {
                                activatedDevice.setDoorState(DoorState.CLOSED);
                                ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                procedureListener.onDoorStateChanged(DoorState.CLOSED);
                            }

                            // Same flag sync as for the unlock listener. When both listeners are
                            // set, the first sync has already changed the flag, so this block then
                            // finds nothing to change.
                            if (result.getName().equals("com.dalvora.sweblelocksystem.centrallib.action.INITIAL_NOTIFICATIONS_SET")) {
                                if (detector.getNotifications().getUnlockMode() == LockState3.LOCKED) {
                                    if (detector.getLockAfterUnlock() == 0) {
                                        detector.setLockAfterUnlock(1);
                                        lockSystem.updateDetector(detector);
                                        activatedDevice.setAutoUnlock(true);
                                        ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                    }
                                } else {
                                    if (detector.getLockAfterUnlock() == 1) {
                                        detector.setLockAfterUnlock(0);
                                        lockSystem.updateDetector(detector);
                                        activatedDevice.setAutoUnlock(false);
                                        ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                    }
                                }
                            }
                        }
                    }
                } else if (result.getName().equals("com.dalvora.sweblelocksystem.centrallib.action.DOOR_POS_UPDATED")) {
                    // Only the procedure listener hears door changes here, and unlike the
                    // lock-status path the model is sent only by the final onDeviceUpdated.
                    if (procedureListener != null) {
                        if (detector != null) {
                            DoorPosition doorPosition = detector.getNotifications().getDoorPosition();
                            if (doorPosition == DoorPosition.OPEN) {
                                activatedDevice.setDoorState(DoorState.OPEN);
                                procedureListener.onDoorStateChanged(DoorState.OPEN);
                            } else if (doorPosition == DoorPosition.CLOSED) {
                                activatedDevice.setDoorState(DoorState.CLOSED);
                                procedureListener.onDoorStateChanged(DoorState.CLOSED);
                            }
                        }
                    }
                } else if (result.getName().equals("com.dalvora.sweblelocksystem.centrallib.action.PROCEDURE_RESULT")) {
                    // The procedure is over: time-left polling stops and the detector is dropped
                    // before the listeners are told.
                    if (pollTask != null) {
                        pollTask.cancel(true);
                    }
                    detector = null;

                    // Result codes: 0 success, 1 stopped, 2 timeout, 5 not activated, 12 battery too low, 15 bad password
                    int error = result.getInt("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE_RESULT", 4);
                    // The extra defaults to 4, which like any code missing from the switch reaches
                    // default and reports FAILURE; for example, an absent extra or a code of 3
                    // both give FAILURE.
                    if (procedureListener != null) {
                        // Returns the model to unknown and disconnected and zeroes the retry count
                        // that timeLeftTask used for the seconds left.
                        activatedDevice.setDoorState(DoorState.UNKNOWN);
                        activatedDevice.setLockState(LockState2.UNKNOWN);
                        activatedDevice.setConnectionState(DeviceState2.DISCONNECTED);
                        activatedDevice.setRetryCount(0);

                        switch (error) {
                            case 0:
                                procedureListener.onFinished(OperationResult.SUCCESS);
                                break;
                            case 5:
                                procedureListener.onFinished(OperationResult.FAILURE_NOT_ACTIVATED);
                                break;
                            case 15:
                                procedureListener.onFinished(OperationResult.FAILURE_BAD_PASSWORD);
                                break;
                            case 12:
                                procedureListener.onFinished(OperationResult.BATTERY_TOO_LOW);
                                break;
                            case 2:
                                procedureListener.onFinished(OperationResult.TIMEOUT);
                                break;
                            case 1:
                                procedureListener.onFinished(OperationResult.STOPPED);
                                break;
                            default:
                                procedureListener.onFinished(OperationResult.FAILURE);
                        }
                        detector = null;
                        // Clearing the listener lets unlock or scanFirstUnlock start a new
                        // operation.
                        procedureListener = null;
                    }
                    // The unlock listener gets the same code mapping, but its retry count is not
                    // reset here.
                    if (unlockListener != null) {
                        activatedDevice.setDoorState(DoorState.UNKNOWN);
                        activatedDevice.setLockState(LockState2.UNKNOWN);
                        activatedDevice.setConnectionState(DeviceState2.DISCONNECTED);

                        switch (error) {
                            case 0:
                                unlockListener.onFinished(OperationResult.SUCCESS);
                                break;
                            case 5:
                                unlockListener.onFinished(OperationResult.FAILURE_NOT_ACTIVATED);
                                break;
                            case 15:
                                unlockListener.onFinished(OperationResult.FAILURE_BAD_PASSWORD);
                                break;
                            case 12:
                                unlockListener.onFinished(OperationResult.BATTERY_TOO_LOW);
                                break;
                            case 2:
                                unlockListener.onFinished(OperationResult.TIMEOUT);
                                break;
                            case 1:
                                unlockListener.onFinished(OperationResult.STOPPED);
                                break;
                            default:
                                unlockListener.onFinished(OperationResult.FAILURE);
                        }
                        detector = null;
                        unlockListener = null;
                    }

                } else if (result.getName().equals("com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS")) {
                    // Only procedures that are ModeChangeHandler instances report
                    // CONNECTED_MODE_READY; any ready procedure starts the once-per-second
                    // time-left poll.
                    if (procedureListener != null) {
                        if (detector.getProcedure() != null) {
                            if (detector.getProcedure() instanceof ModeChangeHandler) {
                                activatedDevice.setConnectionState(DeviceState2.CONNECTED_MODE_READY);
                                ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
                                procedureListener.onDeviceStateChanged(DeviceState2.CONNECTED_MODE_READY);
                            }
                        }
                        pollTask = scheduler.schedule(timeLeftTask, 1000, TimeUnit.MILLISECONDS);
                    }
                } else if (result.getName().equals("com.dalvora.sweblelocksystem.action_key_request_sessionkey")) {
                    // The token from the result is handed to the device's credentials listener.
                    // The sink reads the detector field when sendCredentials is called, so the
                    // keys go to whatever detector is current at that moment.
                    String keyToken = result.getString("com.dalvora.sweblelocksystem.extra_sessionkey_token");

                    if (unlockListener != null) {
                        activatedDevice.getCredentialsListener().credentialsRequired(keyToken, new CredentialsSink() {
                            @Override
                            public void sendCredentials(String key, String secret) {
                                // The key arrives as a string and is converted by
                                // LockUtils2.fromHex before being given to lockSystem as the
                                // session key.
                                final byte[] result = LockUtils2.fromHex(key);
                                lockSystem.setSessionKeys(detector,result);
                            }
                        });
                    } else if (procedureListener != null) {
                        activatedDevice.getCredentialsListener().credentialsRequired(keyToken, new CredentialsSink() {
                            @Override
                            public void sendCredentials(String key, String secret) {
                                final byte[] result = LockUtils2.fromHex(key);
                                lockSystem.setSessionKeys(detector,result);
                            }
                        });
                    }
                } else if (result.getName().equals("com.dalvora.sweblelocksystem.action_key_request_password")) {
                    Logger2.logDebug("DkeyConnectionHandler", "ACTION_KEY_REQUEST_PASSWORD");
                    // The unlock listener is asked first; the procedure listener only when no
                    // unlock listener is set. sendProcedureData is the method here that passes a
                    // password on to the procedure.
                    if (unlockListener != null) {
                        unlockListener.onPasswordRequired();
                    } else if (procedureListener != null) {
                        procedureListener.onPasswordRequired();
                    }
                }
                // Runs for every result while activatedDevice is set, including names that matched
                // no branch and results that changed nothing.
                ConnectionHandler.getInstance().getCallback().onDeviceUpdated(activatedDevice);
            }
        }
    };

    /**
     * Builds one entry holding the receiver and eight named groups; groups that carry extras
     * declare each extra's key, type and, for some, a default value. The receiver compares result
     * names against these same strings, so a name changed here must change there too.
     */
    private DkeyConnectionHandler() {
        CallbackGroupEntry entry = new CallbackGroupEntry();
        entry.setCallback(receiver);

        CallbackGroup connectionStateChanged = new CallbackGroup();
        connectionStateChanged.setName("com.dalvora.sweblelocksystem.centrallib.action.CONNECTION_STATE_CHANGED");
        ResultValue entryState= new ResultValue();
        entryState.setType(ExtraValue.ExtraType.INT);
        // Default 0 matches the receiver's getInt default, which it treats as disconnected.
        entryState.setIntValue(0);
        entryState.setKey("com.dalvora.sweblelocksystem.centrallib.extra.CONNECTION_STATE");
        ResultValue entryAddr= new ResultValue();
        entryAddr.setKey("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ADDR");
        entryAddr.setType(ExtraValue.ExtraType.STRING);
        List<ResultValue> connectionVals = new ArrayList<>();
        connectionVals.add(entryState);
        connectionVals.add(entryAddr);
        connectionStateChanged.setEntries(connectionVals);

        CallbackGroup unlocked = new CallbackGroup();
        unlocked.setName("com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_STATUS_UPDATED");

        CallbackGroup requestSessionKey = new CallbackGroup();
        requestSessionKey.setName("com.dalvora.sweblelocksystem.action_key_request_sessionkey");

        List<ResultValue> requestSessionkeyEntries = new ArrayList<>();
        ResultValue requestSessionKeyEntry = new ResultValue();
        requestSessionKeyEntry.setType(ExtraValue.ExtraType.STRING);
        requestSessionKeyEntry.setKey("com.dalvora.sweblelocksystem.extra_sessionkey_token");
        requestSessionkeyEntries.add(requestSessionKeyEntry);
        requestSessionKey.setEntries(requestSessionkeyEntries);

        CallbackGroup doorPosUpdated = new CallbackGroup();
        doorPosUpdated.setName("com.dalvora.sweblelocksystem.centrallib.action.DOOR_POS_UPDATED");

        CallbackGroup requestPassword = new CallbackGroup();
        requestPassword.setName("com.dalvora.sweblelocksystem.action_key_request_password");
        CallbackGroup initialNotifications = new CallbackGroup();
        initialNotifications.setName("com.dalvora.sweblelocksystem.centrallib.action.INITIAL_NOTIFICATIONS_SET");
        CallbackGroup actionProcedureReady = new CallbackGroup();
        actionProcedureReady.setName("com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS");

        List<ResultValue> procRedyEntries = new ArrayList<>();
        ResultValue procRedyEntry= new ResultValue();
        procRedyEntry.setType(ExtraValue.ExtraType.LONG);
        // Default -1 for the device id; the receiver does not read this extra.
        procRedyEntry.setLongValue(-1L);
        procRedyEntry.setKey("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID");
        procRedyEntries.add(procRedyEntry);
        actionProcedureReady.setEntries(procRedyEntries);

        CallbackGroup procedureResult = new CallbackGroup();
        procedureResult.setName("com.dalvora.sweblelocksystem.centrallib.action.PROCEDURE_RESULT");
        List<ResultValue> procedureResultEntries = new ArrayList<>();
        ResultValue procedureResultValue= new ResultValue();
        procedureResultValue.setType(ExtraValue.ExtraType.INT);
        // Default 4 matches the receiver's getInt default, which ends in FAILURE.
        procedureResultValue.setIntValue(4);
        procedureResultValue.setKey("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE_RESULT");

        procedureResultEntries.add(procedureResultValue);

        procedureResult.setEntries(procedureResultEntries);

        List<CallbackGroup> cbEntries = new ArrayList<>();
        cbEntries.add(connectionStateChanged);
        cbEntries.add(unlocked);
        cbEntries.add(initialNotifications);
        cbEntries.add(procedureResult);
        cbEntries.add(doorPosUpdated);
        cbEntries.add(actionProcedureReady);
        cbEntries.add(requestSessionKey);
        cbEntries.add(requestPassword);

        entry.setEntries(cbEntries);

        entry.clear("DkeyConnectionHandler");

        CallbackRegistry.getInstance().register(entry);

    }

    /**
     * The constructor registers the receiver before lockSystem and appType are set, so the
     * constructor must not use either. The static instance points to the newest handler.
     */
    public static DkeyConnectionHandler create(LockSystem lockSystem, DeviceType appType) {
        final DkeyConnectionHandler handler = new DkeyConnectionHandler();
        instance = handler;
        instance.setLockSystem(lockSystem);
        instance.setAppType(appType);
        return instance;
    }

    private void setLockSystem(LockSystem lockSystem){
        this.lockSystem = lockSystem;
    }
    private void setAppType(DeviceType appType) {
        this.appType = appType;
    }


    /**
     * Rebuilds the list from lockSystem.getAllDetectors on every call and replaces
     * activatedDevices. The display name is the stored name_ preference, else the local name, else
     * the id formatted by HexUtils.toHex8 when the local name is null or empty. Auto-unlock is
     * true only when lockAfterUnlock equals 1.
     */
    public DeviceList loadActivatedDevices(){

        List devices = new ArrayList<>();
        List<SweDevice> sweDevices1 = lockSystem.getAllDetectors();
        for(SweDevice device1 : sweDevices1){
            Device device = null;
            ErrorInfo info = new ErrorInfo();
            // The error info's code carries the unlock timeout, and its message is set before the
            // fallback, so it holds the stored name or null, never the fallback name.
            info.setCode(device1.getUnlockTimeout());

            String displayName = SecurePreferences.getInstance().getString("name_"+device1.getDeviceId());

            info.setMessage(displayName);
            if (displayName == null){
                displayName = device1.getLocalName();
                if (displayName == null || displayName.equals("")){
                    displayName = HexUtils.toHex8(device1.getDeviceId());
                }
            }
            device = ActivatedDevice2.createWithInfo(device1.getDeviceId(),device1.getBleAddress(),displayName,device1.getRssi(),info,device1.getLockAfterUnlock()==1);

            // Only lock-on-leave devices take the address saved by scanFirstUnlock under the id
            // plus -BT_ADDRESS; without a saved address they are marked as missing one, and other
            // devices keep the detector's address.
            if (device1.isLockOnLeave()) {
                String bleAddress = SecurePreferences.getInstance().getEncrypted(device1.getDeviceId() + "-BT_ADDRESS");
                if (bleAddress != null) {
                    Logger2.logDebug("DkeyConnectionHandler", "Found stored BLE address: " + bleAddress);
                    device.setBleAddress(bleAddress);
                    device.setAddressMissing(false);
                } else {
                    device.setAddressMissing(true);
                }
            }

            devices.add(device);
        }
        activatedDevices = DeviceList.of(devices);

        return activatedDevices;
    }

    /**
     * Finds a lock by scanning before unlocking it, for devices whose BLE address is not yet
     * known. When the handler is free it reports SEARCHING, arms a 15000 ms timeout and registers
     * a scanner. A discovered device matches by local name ignoring case, or failing that by its
     * local name read as a hex id. A match stores the address in the model, in SecurePreferences
     * and through onBleAddressUpdated, then unlocks the detector with the same id.
     */
    public void scanFirstUnlock(final ActivatedDevice2 device, UnlockListener listener) {
        Logger2.logDebug("DkeyConnectionHandler", "scanFirstUnlock");
        if(unlockListener == null && procedureListener == null) {
            Logger2.logDebug("DkeyConnectionHandler", "set dKeyActivatvedBasicUnlockListener");
            unlockListener = listener;
            procedureListener = null;
            activatedDevice = device;

            listener.onDeviceStateChanged(DeviceState2.SEARCHING);
            timeoutFuture = timeoutScheduler.schedule(timeoutTask, 15000, TimeUnit.MILLISECONDS);

            scanner = new LockConnection() {
                @Override
                public void connect(SweDevice deviceEntry, int rssi) {
                    Logger2.logDebug("DkeyConnectionHandler", "Discovered device: " + deviceEntry.getLocalName());
                    Logger2.logDebug("DkeyConnectionHandler", "Have activated device: " + device.getName());
                    Logger2.logDebug("DkeyConnectionHandler", "Discovered device lower: " + deviceEntry.getLocalName().toLowerCase());
                    Logger2.logDebug("DkeyConnectionHandler", "Have activated device lower: " + device.getName().toLowerCase());
                    // For example, a local name of Door-A1 matches an activated device named
                    // door-a1.
                    if (deviceEntry.getLocalName().toLowerCase().equals(device.getName().toLowerCase())) {

                        Logger2.logDebug("DkeyConnectionHandler", "Same device name, store ble address and connect!");
                        Logger2.logDebug("DkeyConnectionHandler", "Store BLE ADDRESS: " + deviceEntry.getBleAddress());
                        device.setBleAddress(deviceEntry.getBleAddress());

                        SecurePreferences.getInstance().putEncrypted(device.getDeviceId() + "-BT_ADDRESS", deviceEntry.getBleAddress());

                        device.setAddressMissing(false);
                        ConnectionHandler.getInstance().getCallback().onBleAddressUpdated(device.getDeviceId(), deviceEntry.getBleAddress());

                        // Only the in-memory detector gets the new address; the lasting copy is
                        // the encrypted preference written above.
                        List<SweDevice> devices = lockSystem.getAllDetectors();
                        for (SweDevice detector : devices) {
                            if(detector.getDeviceId() == device.getDeviceId()){
                                detector.setBleAddress(deviceEntry.getBleAddress());
                                DkeyConnectionHandler.this.detector = detector;
                                // unlockDetector stops scanning and cancels the timeout, so a
                                // found lock never reports TIMEOUT unless the timeout has already
                                // ended the scan. If no detector has this id, nothing unlocks and
                                // the timeout ends the scan.
                                unlockDetector(detector, LockSystem.UnlockRequest.DIRECT);
                                break;
                            }
                        }
                        return;
                    }
                    else{
                        // For example, local name 1F parses to 31 and matches a device id of 31. A
                        // name that is not hex throws, is caught and logged, and the scan keeps
                        // running until a match or the timeout.
                        Logger2.logDebug("DkeyConnectionHandler", "Not same device name, trying deviceId");
                        try{
                            long id = Long.parseLong(deviceEntry.getLocalName(),16);
                            Logger2.logDebug("DkeyConnectionHandler", "Found device with deviceId: " + id);
                            long activatedId = device.getDeviceId();
                            Logger2.logDebug("DkeyConnectionHandler", "Activated device with deviceId: " + activatedId);
                            if(id == activatedId){
                                Logger2.logDebug("DkeyConnectionHandler", "They had matching IDs");
                                device.setBleAddress(deviceEntry.getBleAddress());
                                SecurePreferences.getInstance().putEncrypted(device.getDeviceId() + "-BT_ADDRESS", deviceEntry.getBleAddress());
                                device.setAddressMissing(false);
                                ConnectionHandler.getInstance().getCallback().onBleAddressUpdated(device.getDeviceId(), deviceEntry.getBleAddress());

                                List<SweDevice> devices = lockSystem.getAllDetectors();
                                for (SweDevice detector : devices) {
                                    if(detector.getDeviceId() == device.getDeviceId()){
                                        detector.setBleAddress(deviceEntry.getBleAddress());
                                        DkeyConnectionHandler.this.detector = detector;
                                        unlockDetector(detector, LockSystem.UnlockRequest.DIRECT);
                                        break;
                                    }
                                }
                                return;
                            }
                        }
                        catch (Exception e){
                            Logger2.logDebug("DkeyConnectionHandler", "Got exception: " + e.getMessage());
                        }
                    }
                }

                // The scan never connects itself, so disconnect does nothing and the status
                // methods report false.
                @Override
                public void disconnect() {

                }

                @Override
                public String getIdentifier() {
                    return "ScanBeforeUnlockScanner";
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
            // autoUnlock false means the iOS wrapper asks for no scan restart.
            scanBeforeUnlock(scanner, false);
        }
        else{
            // A busy handler fails the new request at once and leaves the running operation
            // untouched.
            listener.onFinished(OperationResult.FAILURE);
        }
    }

    /**
     * Acts only when the current detector's BLE address equals the device's and a procedure
     * exists; it asks that procedure to stop with SessionResult.STOPPED.
     */
    public void stopProcedure(final ActivatedDevice2 device) {
        if(detector!= null){
            if(detector.getBleAddress().equals(device.getBleAddress())){
                if(detector.getProcedure() != null) {
                    detector.getProcedure().stop(SessionResult.STOPPED);
                }
            }
        }
    }
    /**
     * Finds the detector by BLE address, the last match winning since the loop does not break, and
     * deletes it through lockSystem. The list is then rebuilt from lockSystem's detectors and the
     * whole list is reported through onDevicesUpdated, whether or not anything was deleted.
     */
    public void removeActivatedDevice(final ActivatedDevice2 activatedDevice) {
        SweDevice deviceToDelete = null;
        List<SweDevice> devices = lockSystem.getAllDetectors();
        for(SweDevice detector : devices){
            if(detector.getBleAddress().equals(activatedDevice.getBleAddress())){
                deviceToDelete = detector;
            }
        }
        if(deviceToDelete != null){
            int deleteIndex = -1;
            for(int i=0 ; i<activatedDevices.getDevices().size(); ++i){
                if(activatedDevices.getDevices().get(i).getBleAddress().equals(deviceToDelete.getBleAddress())){
                    deleteIndex = i;
                    break;
                }
            }
            if(deleteIndex>0){
                activatedDevices.getDevices().remove(deleteIndex);
            }
            lockSystem.deleteDetector(deviceToDelete);
        }
        activatedDevices = loadActivatedDevices();
        ConnectionHandler.getInstance().getCallback().onDevicesUpdated(activatedDevices);
    }


    /**
     * Builds a lock-on-leave SweDevice from the model, with protocol version 26 and a DoorKey made
     * from the model's timestamp, and adds it directly to the list that getAllDetectors returns,
     * without calling updateDetector.
     */
    public void addActivatedDevice(ActivatedDevice2 activatedDevice) {
        SweDevice device = new SweDevice(activatedDevice.getDeviceId(),activatedDevice.getBleAddress());
        device.setLocalName(activatedDevice.getName());
        device.setLockOnLeave(true);
        device.setProtocolVersion(26);
        device.setRssi(activatedDevice.getSignalStrength());
        device.setKey(new DoorKey(activatedDevice.getTimestamp()));
        lockSystem.getAllDetectors().add(device);
    }

    /**
     * Reports discovered devices that are already activated: each discovery is matched against
     * activatedDevices by BLE address, the last match winning, stamped with the current time as
     * last activity and passed to the listener; unmatched devices are ignored. disconnect ends the
     * scan through listener.onFinished.
     */
    public void startActivatedScan(ActivatedDeviceScanListener listener, boolean autoUnlock) {
        activatedScanner = new LockConnection() {
            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            public String getIdentifier() {
                return "DkeyActivatedScanner";
            }

            @Override
            public boolean isBusy() {
                return false;
            }

            @Override
            public void connect(SweDevice deviceEntry, int rssi) {

                ActivatedDevice2 deviceRet= null;
                for(final ActivatedDevice2 device : activatedDevices.getDevices()){
                    if(device.getBleAddress().equals(deviceEntry.getBleAddress())){
                        deviceRet = device;
                    }
                }
                if(deviceRet !=null) {

                    deviceRet.setLastActivityTime(new Date());
                    listener.activatedDeviceFound(deviceRet);
                }
            }

            @Override
            public void disconnect() {
                listener.onFinished();
            }

        };
        if (appType == DeviceType.ANDROID_ADMIN_APP || appType == DeviceType.ANDROID_KEY_APP) {
            lockSystem.registerDeviceScanCb(activatedScanner);
        } else {
            // On iOS the wrapper forwards every call to the activatedScanner field, and autoUnlock
            // decides whether IosScanHandler restarts the scan.
            final IosScanHandler.ActivationScanCallback iCallback = new IosScanHandler.ActivationScanCallback() {

                @Override
                public void connect(SweDevice deviceEntry, int rssi) {
                    activatedScanner.connect(deviceEntry, rssi);
                }

                @Override
                public void disconnect() {
                    activatedScanner.disconnect();
                }

                @Override
                public boolean isConnected() {
                    return activatedScanner.isConnected();
                }

                @Override
                public boolean shouldRestartScan() {
                    return autoUnlock;
                }

                @Override
                public boolean isBusy() {
                    return activatedScanner.isBusy();
                }

                @Override
                public String getIdentifier() {
                    return activatedScanner.getIdentifier();
                }

            };
            IosScanHandler.getInstance().registerCallback(iCallback);
        }
    }

    /**
     * The unlock is started before scanning stops. stopScanning also cancels the 15 s timeout.
     * Nothing is unlocked once the timeout has ended the operation (scanner is then null).
     */
    private synchronized void unlockDetector(SweDevice detector, LockSystem.UnlockRequest unlockRequest) {
        if (scanner == null) {
            return;
        }
        lockSystem.unlockDetector(detector,unlockRequest);
        stopScanning();
    }

    /**
     * Registers the given scanner through lockSystem on the Android app types or through an
     * IosScanHandler wrapper otherwise; it does not store the scanner, so stopScanning unregisters
     * only what the scanner field holds.
     */
    public void scanBeforeUnlock(LockConnection scanner,  boolean autoUnlock) {
        if (appType == DeviceType.ANDROID_ADMIN_APP || appType == DeviceType.ANDROID_KEY_APP) {
            Logger2.logDebug("DkeyConnectionHandler", "scanBeforeUnlock for Android app");
            lockSystem.registerDeviceScanCb(scanner);
        } else {
            Logger2.logDebug("DkeyConnectionHandler", "scanBeforeUnlock for iOS app");
            final IosScanHandler.ActivationScanCallback iCallback = new IosScanHandler.ActivationScanCallback() {

                @Override
                public boolean shouldRestartScan() {
                    return autoUnlock;
                }

                @Override
                public void connect(SweDevice deviceEntry, int rssi) {
                    Logger2.logDebug("DkeyConnectionHandler", "iOS onDeviceDiscovered: " + deviceEntry.getLocalName());
                    scanner.connect(deviceEntry, rssi);
                }

                @Override
                public void disconnect() {
                    scanner.disconnect();
                }


                @Override
                public boolean isConnected() {
                    return scanner.isConnected();
                }

                @Override
                public boolean isBusy() {
                    return scanner.isBusy();
                }

                @Override
                public String getIdentifier() {
                    return scanner.getIdentifier();
                }
            };

            IosScanHandler.getInstance().registerCallback(iCallback);
        }
    }

    /**
     * Unlocks without scanning when the BLE address is already known: the first detector with the
     * device's address is unlocked directly and the outcome arrives through the receiver. No scan
     * or timeout is armed here. With no matching detector the listener is released and told
     * FAILURE, while activatedDevice stays set.
     */
    public void unlock(ActivatedDevice2 device, UnlockListener listener) {
        if(unlockListener == null && procedureListener == null) {
            unlockListener = listener;
            procedureListener = null;
            activatedDevice = device;
            List<SweDevice> deviceList = lockSystem.getAllDetectors();

            for (SweDevice sweDevice : deviceList) {
                if (sweDevice.getBleAddress().equals(device.getBleAddress())){
                    detector = sweDevice;
                    lockSystem.unlockDetector(sweDevice,LockSystem.UnlockRequest.DIRECT);
                    return;
                }
            }
            unlockListener = null;
            listener.onFinished(OperationResult.FAILURE);
        }
        else{
            listener.onFinished(OperationResult.FAILURE);
        }
    }

    /**
     * Passes the data to the current procedure as a password, and only when the current detector's
     * BLE address equals the device's; otherwise the data is dropped without any report.
     */
    public void sendProcedureData(String data, ActivatedDevice2 device) {

        if(detector != null){
            if(detector.getBleAddress().equals(device.getBleAddress())){
                if(detector.getProcedure() != null) {
                    detector.getProcedure().sendPassword(data);
                }
            }
        }
    }
}
