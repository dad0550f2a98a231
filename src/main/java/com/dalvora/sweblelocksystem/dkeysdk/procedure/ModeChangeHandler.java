/*
 * Runs one lock session that authenticates, clears a token or password step if the key needs one,
 * then accepts mode-change requests until it is stopped, times out or the lock asks to disconnect.
 * The phase field gates the work: sendModeChange acts only in CONNECTED_MODE_CHANGE, which
 * continueProcedure or a successful SEND_CODE_CMD ack enters, each announcing it with a
 * ready-commands broadcast. The static flags busy and awayModePending are shared by every instance
 * and let only one change run at a time. A CHANGE_MODE_CMD ack clears awayModePending, while busy
 * is cleared by counting down pendingAcks on notifications when the door was last seen closed.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorPosition;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockUtils2;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.command.ChangeModeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.ChangeModeResetCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DxTokenHashCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.NotificationsUpdateCmd;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.SetEnabledNotificationsMaskResponse;

/**
 * Procedure that changes the mode of the lock, including away mode.
 */
public class ModeChangeHandler extends Procedure {
    // Keeps the flag if is already processing
    private static boolean busy;

    /**
     * Set when a mode other than lock mode is sent. While true, further mode changes are ignored,
     * and the next CHANGE_MODE_CMD ack picks which away-mode broadcast goes out. It is cleared on
     * that ack, on stop, on timeout, on a send failure, or at once for SHB mode below protocol 17.
     */
    private static boolean awayModePending;
    // Notification updates still expected after a mode change was sent
    private static int pendingAcks;
    // Last door position reported in the notifications mask
    private static DoorPosition doorState;
    /**
     * Serves as the log tag and is also passed to the superclass as the procedure name.
     */
    private static final String tag = ModeChangeHandler.class.getSimpleName();
    /**
     * Moves from AUTHENTICATING to CONNECTED_MODE_CHANGE once commands may be sent, and to
     * DISCONNECTING once teardown starts; onAuthentication reads it to choose which result to
     * report.
     */
    private Phase phase = Phase.AUTHENTICATING;
    /**
     * When true, a lock-mode change that was not queued is refused with a low-battery broadcast
     * instead of being sent.
     */
    private boolean batteryLow = false;

    private enum Phase {
        AUTHENTICATING,
        CONNECTED_MODE_CHANGE,
        DISCONNECTING
    }

    /**
     * The static flags are not reset here, so a new instance starts with whatever busy,
     * awayModePending, pendingAcks and doorState the previous session left.
     */
    public ModeChangeHandler(AuthenticationManager2 authenticator, SweDevice lockContext) {
        super(tag, authenticator, lockContext, 20000);
    }

    /**
     * Resetting the phase first means a later NOT_AUTHENTICATED callback takes the
     * authentication-failure branch rather than reporting a connected session's result.
     */
    private void restartAuthentication() {
        phase = Phase.AUTHENTICATING;
        authenticator.startAuthentication(lockContext, false);
    }

    /**
     * The phase is set before disconnect so that a NOT_AUTHENTICATED callback arriving during
     * teardown finishes with the stored result, which is passed along here.
     */
    private void startDisconnecting() {
        phase = Phase.DISCONNECTING;
        authenticator.disconnect(lockContext, result);
    }

    @Override
    public void onAuthentication(AuthenticationManager2.AuthState state) {
        switch (state) {
            case NOT_AUTHENTICATED:
                // Authentication has failed
                if (phase == Phase.DISCONNECTING) {
                    // The session already holds a result, set by stop or by handleResponse, so
                    // that result is reported as it stands.
                    finishProcedure(result);
                } else if (phase == Phase.CONNECTED_MODE_CHANGE) {
                    finishProcedure(result);
                } else {
                    // While still authenticating, only a low-battery stop keeps its own result;
                    // any other result, for example STOPPED, is reported as FAILURE.
                    if (result == SessionResult.STOPPED_LOW_BATTERY) {
                        finishProcedure(result);
                        return;
                    }

                    // All the other cases
                    finishProcedure(SessionResult.FAILURE);
                }

                break;
            // The phase is not advanced here; that happens in continueProcedure or on a successful
            // SEND_CODE_CMD ack.
            case AUTHENTICATED:
                // GUI lock
                lockContext.setGuiLockingTimeout(0);
                break;
        }
    }

    @Override
    public void start(Listener listener) {
        super.start(listener);

        // Authentication is started only when the lock is not yet authenticated; when it already
        // is, this method does nothing more after super.start.
        if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.NOT_AUTHENTICATED) {
            restartAuthentication();
        } else if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.AUTHENTICATED) {
        }
    }

    @Override
    public void onStart2() {
        // Both lifecycle hooks stop with STOPPED, which disconnects and clears both static flags.
        stop(SessionResult.STOPPED);
    }

    @Override
    public void onFinish() {
        stop(SessionResult.STOPPED);
    }

    @Override
    public void continueProcedure() {
        // A DX key that needs the lock hash sends a token-hash command, a DX key without it asks
        // for a password, and any other key goes straight to the connected phase. The two DX
        // branches leave the phase unchanged; the password path reaches it later through the
        // SEND_CODE_CMD ack.
        if (lockContext.getKeyFeatures().isDxKey() && lockContext.getKeyFeatures().isLockHashRequired()) {
            Logger2.logDebug(tag, "Should ask for token");

            try {
                authenticator.sendCommand(lockContext, new DxTokenHashCmd(0, new byte[16]));
            } catch (NotAuthenticatedException e) {
                Logger2.logError(tag, "NotAuthenticatedException");
            }
        } else if (lockContext.getKeyFeatures().isDxKey()) {
            Logger2.logDebug(tag, "Password required");
            // The timer is restarted through lockContext's procedure, not through this instance,
            // before the password prompt.
            lockContext.getProcedure().restartTimer(30000);
            super.requestPassword();
        } else {
            phase = Phase.CONNECTED_MODE_CHANGE;

            EventBroadcaster eb = EventBroadcaster.getInstance();
            BroadcastIntent intent = eb.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS");
            intent.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId());
            eb.sendMessage(intent);
        }
    }

    @Override
    public void finishAfterTimeout() {
        lockContext.setGuiLockingTimeout(0);

        // Reaching the timeout while connected is reported as SUCCESS. In any other phase only the
        // disconnect below runs, carrying the stored result.
        if (phase == Phase.CONNECTED_MODE_CHANGE) {
            Logger2.logDebug(tag, "TIMEOUT and success");

            finishProcedure(SessionResult.SUCCESS);
        }

        startDisconnecting();

        // The shared flags are cleared so that the next session's sendModeChange is not blocked by
        // a change that never finished.
        busy = false;
        awayModePending = false;
    }

    @Override
    public void stop(SessionResult result) {
        super.stop(result);

        // The result is stored after super.stop so that startDisconnecting passes it to
        // disconnect, and a later NOT_AUTHENTICATED in DISCONNECTING reports it.
        this.result = result;
        lockContext.setGuiLockingTimeout(0);

        startDisconnecting();

        busy = false;
        awayModePending = false;
    }

    @Override
    protected boolean canSendInOut() {
        // this session cannot handle inout
        return false;
    }

    @Override
    public boolean handleResponse(CmdResponse response) {
        // Each handled case returns true; only the default case returns the superclass's answer.
        switch (response.getResponse()) {
            case DET_TYPE_NAME_CMD:
                // From protocol version 8 the detector name and type are sent in a detector info command that also carries the access level
                if (lockContext.getProtocolVersion() < 8) {
                    DetectorNameCmd detectorNameCmd = (DetectorNameCmd) response;
                    // A blank name from the lock leaves the stored device name unchanged.
                    if (!detectorNameCmd.getName().equalsIgnoreCase("")) {
                        lockContext.setDeviceName(detectorNameCmd.getName());
                    }

                    lockContext.setDoorType(detectorNameCmd.getDetectorType());

                } else {
                    DetectorInfoCmd detectorNameCmd = (DetectorInfoCmd) response;

                    if (!detectorNameCmd.getName().equalsIgnoreCase("")) {
                        lockContext.setDeviceName(detectorNameCmd.getName());
                    }

                    lockContext.setDoorType(detectorNameCmd.getDetectorType());
                    // From protocol 8 on, the detector side and key features are also taken from
                    // the detector info, and a simple-mode access level switches the procedure
                    // into simple mode.
                    lockContext.setDetectorSide(detectorNameCmd.getKeyType());
                    lockContext.setKeyFeatures(detectorNameCmd.getAccessLevel());

                    lockContext.setKeyFeatures(detectorNameCmd.getAccessLevel());

                    if (detectorNameCmd.getAccessLevel().isSimpleMode()) {
                        setSimpleMode(true);
                    }
                }

                // For both protocol branches the detector is saved and announced before
                // authentication is requested, so authentication runs with the updated key
                // features.
                DatabaseHelper.getInstance().updateDetector(lockContext);
                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.DETECTOR_NAME_TYPE_UPDATED");

                requestAuthentication();

                break;
            // Consumed without action; the method still returns true.
            case GET_IDENTIFICATION_CMD:
                break;
            case ACK_RSP:
                AckResponse ackResponse = (AckResponse) response;

                // A failed unlock only marks the result FAILURE without stopping the session; that
                // result is reported when the session ends.
                if (ackResponse.getRequestType().equals(PacketType.UNLOCK_CMD)) {
                    if (ackResponse.getStatus() != ResponseCode.SUCCESS) {
                        result = SessionResult.FAILURE;
                    }
                } else if (ackResponse.getRequestType().equals(PacketType.CHANGE_MODE_CMD)) {

                    // The awayModePending flag is set when a mode change other than lock mode is sent
                    if (awayModePending) {
                        // Example: PARAM_NOT_SUPPORTED maps to ACTION_AWAY_NOT_SUPPORTED. Any
                        // status other than the three listed maps to ACTION_AWAY_NOT_ALLOWED, the
                        // same as AUTHENTICATION_FAILED.
                        if (ackResponse.getStatus() == ResponseCode.AUTHENTICATION_FAILED) {
                            Logger2.logDebug(tag, "Received AUTH FAILED!");
                            EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_NOT_ALLOWED");
                        } else if (ackResponse.getStatus() == ResponseCode.PARAM_NOT_SUPPORTED) {
                            Logger2.logDebug(tag, "Received PARAM_NOT_SUPPORTED!");
                            EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_NOT_SUPPORTED");
                        } else if (ackResponse.getStatus() == ResponseCode.SUCCESS) {
                            Logger2.logDebug(tag, "Received SUCCESS!");
                            EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_ENABLED");
                        } else {
                            Logger2.logDebug(tag, "Received ANOTHER ERROR! " + ackResponse.getStatus());
                            EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_NOT_ALLOWED");
                        }
                    }

                    // Cleared for lock-mode acks as well; a lock-mode change's busy flag is
                    // released by notifications, not here.
                    awayModePending = false;

                } else if (ackResponse.getRequestType().equals(PacketType.SEND_CODE_CMD)) {
                    Logger2.logDebug(tag, "Got SEND_CODE_CMD ACK: " + ackResponse.getStatus());

                    // Success enters the connected phase just as continueProcedure's plain-key
                    // branch does. Any other status asks for the password again until
                    // passwordRequests reaches 3, then stops with FAILURE_BAD_PASSWORD.
                    switch (ackResponse.getStatus()) {
                        case SUCCESS:

                            // Enable modechange and unlock cmd
                            phase = Phase.CONNECTED_MODE_CHANGE;

                            EventBroadcaster eb = EventBroadcaster.getInstance();
                            BroadcastIntent intent = eb.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS");
                            intent.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId());
                            eb.sendMessage(intent);

                            return true;
                        default:
                            if (passwordRequests >= 3) {
                                stop(SessionResult.FAILURE_BAD_PASSWORD);
                                return true;
                            } else {
                                super.requestPassword();
                                return true;
                            }
                    }

                } else {
                    // Acks for any other request type are left to the superclass.
                    super.handleResponse(response);
                }

                break;
            case DISCONNECT_REQ_CMD:
                Logger2.logDebug(tag, "DISCONNECT_REQ_CMD");

                // The phase becomes DISCONNECTING before the superclass handles the request, so a
                // following NOT_AUTHENTICATED reports the stored result.
                startDisconnecting();

                super.handleResponse(response);

                break;
            case NOTIFICATIONS_UPDATE_CMD:
                NotificationsUpdateCmd notificationsUpdateCmd = (NotificationsUpdateCmd) response;

                boolean sendNotification = false;

                // This logic MUST go before handleResponse.
                if (doorState == DoorPosition.CLOSED) {
                    // With the door closed, each notification while acks are pending counts as the
                    // lock's answer to the mode change. Example: at protocol 12 pendingAcks is 2,
                    // so the first notification leaves 1 and the second reaches 0 and releases
                    // busy. Both still go to the superclass.
                    if (pendingAcks != 0) {
                        pendingAcks -= 1;

                        if (pendingAcks == 0) {
                            busy = false;
                        }
                    } else {

                        // A notification with nothing pending, or with the door not closed, is
                        // treated as a user action at the lock.
                        sendNotification = true;
                    }

                } else {
                    sendNotification = true;
                }

                if (sendNotification) {
                    Logger2.logDebug(tag, "PROT VERSION: " + lockContext.getProtocolVersion()
                            + " PROT 26: 26");
                    // For protocol 9 through 25 a user action aborts the session: it is broadcast
                    // and the lock is disconnected without the superclass seeing the notification.
                    // Version 8 or below, and 26 or above, pass it on instead.
                    if (lockContext.getProtocolVersion() > 8
                            && lockContext.getProtocolVersion() < 26) {
                        EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_USER_ACTION_DURING_MODE_CHANGE");
                        startDisconnecting();

                    } else {
                        super.handleResponse(response);
                    }

                } else {
                    super.handleResponse(response);
                }

                break;
            case SET_ENABLED_NOTIFICATIONS_MASK_RSP:
                SetEnabledNotificationsMaskResponse setEnabledNotificationsMaskResponse =
                        (SetEnabledNotificationsMaskResponse) response;

                // Cached in the static field so the next NOTIFICATIONS_UPDATE_CMD can tell whether
                // the door was closed; every instance shares it.
                doorState = setEnabledNotificationsMaskResponse.getNotificationsMask().getDoorPosition();

                setEnabledNotificationsMaskResponse.getNotificationsMask().getDoorHandle();
                setEnabledNotificationsMaskResponse.getNotificationsMask().getUnlockStatus();
                setEnabledNotificationsMaskResponse.getNotificationsMask().getUnlockMode();

                // Check if lock is unlocked or locked.
                if (setEnabledNotificationsMaskResponse.getNotificationsMask().getUnlockStatus() == LockStatus.UNLOCKED) {
                } else if (setEnabledNotificationsMaskResponse.getNotificationsMask().getUnlockStatus() == LockStatus.LOCKED) {
                }

                BroadcastIntent batteryIntent = EventBroadcaster.getInstance().createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY");
                byte batteryLevel = setEnabledNotificationsMaskResponse.getNotificationsMask().getBatteryLevel();
                // The level is a signed byte, so only 1 to 127 pass. The level is stored both raw
                // and as the percentage from LockUtils2, and the percentage is broadcast with the
                // device id; a zero or negative level sends nothing.
                if (batteryLevel > 0) {
                    int batteryPercent = LockUtils2.batteryPercent(batteryLevel);
                    lockContext.setBattInfo(batteryPercent);
                    lockContext.setBatteryLevel(batteryLevel);
                    batteryIntent.addInt("com.dalvora.sweblelocksystem.status_battery_extra_level", batteryPercent);
                    batteryIntent.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId());
                    EventBroadcaster.getInstance().sendMessage(batteryIntent);
                }

                // The mask response is still passed to the superclass after the battery update.
                super.handleResponse(response);

                break;
            default:
                return super.handleResponse(response);
        }

        return true;
    }

    /**
     * Sends a mode change without the low battery check.
     */
    public boolean queueModeChange(ChangeModeCmd.Mode mode) {
        // The queued flag skips the low-battery refusal; every other check still applies. Both
        // public methods return true whether the change was sent or ignored.
        sendModeChange(mode, true);

        return true;
    }

    /**
     * Sends a mode change; a lock mode change is refused while the battery is low.
     */
    public boolean sendModeChange(ChangeModeCmd.Mode mode) {
        sendModeChange(mode, false);

        return true;
    }

    private void sendModeChange(ChangeModeCmd.Mode mode, boolean queued) {
        // Checks run in order: a lock change in flight, then an away change in flight, then the
        // phase. Any failed check drops the request with only a log line.
        if (busy) {
            Logger2.logDebug(tag, "processing");
            return;
        }
        if (awayModePending) {
            Logger2.logDebug(tag, "processing away mode");
            return;
        }

        if (phase == Phase.CONNECTED_MODE_CHANGE) {
            // Do not send any mode due to low battery
            // Signal that the battery is low
            if (mode == ChangeModeCmd.Mode.CHANGE_MODE_LOCK_MODE && batteryLow && !queued) {
                if (lockContext.getProtocolVersion() >= 26) {
                    EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_MODE_CHANGE_LOW_BATT");
                } else {
                    BroadcastIntent intent = EventBroadcaster.getInstance().createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY_ACCEPT_MODE");
                    intent.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId());
                    EventBroadcaster.getInstance().sendMessage(intent);
                }

                return;
            }

            try {
                // This is the number of closed-door notifications that will release busy. For
                // example, protocol 14 expects 2 and protocol 15 expects 1.
                if (lockContext.getProtocolVersion() < 15) {
                    pendingAcks = 2;
                } else {
                    pendingAcks = 1;
                }

                Logger2.logDebug(tag, "sendCmdRsp(device, new ChangeModeCmd(changeModeType)");

                // A lock-mode change holds busy until the notifications count it down, and any
                // other mode holds awayModePending until its ack arrives.
                if (mode == ChangeModeCmd.Mode.CHANGE_MODE_LOCK_MODE) {
                    busy = true;
                } else {
                    awayModePending = true;
                }

                // Below protocol 17, SHB mode is refused at once with a not-supported broadcast.
                // Any other mode is sent as ChangeModeResetCmd with busy set, so a non-lock mode
                // here holds both flags.
                if (lockContext.getProtocolVersion() < 17) {
                    // Disable away button if not supported
                    if (mode == ChangeModeCmd.Mode.CHANGE_MODE_SHB_MODE) {
                        awayModePending = false;
                        EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_NOT_SUPPORTED");
                    } else {
                        busy = true;
                        authenticator.sendCommand(lockContext, new ChangeModeResetCmd());
                    }
                } else {
                    authenticator.sendCommand(lockContext, new ChangeModeCmd(mode));
                }
            } catch (NotAuthenticatedException e) {
                // A failed send clears both flags so later requests are not blocked; pendingAcks
                // keeps the value set above.
                busy = false;
                awayModePending = false;
                Logger2.logException(e, tag, "");
            }
        } else {
            Logger2.logDebug(tag, "Trying to send mode change when not connected, ignore");
        }
    }

}
