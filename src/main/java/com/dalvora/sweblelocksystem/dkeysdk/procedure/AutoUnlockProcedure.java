/*
 * Runs one automatic unlock session with a lock detector as a small state machine over
 * UnlockState. start either begins authentication or, if the session is already authenticated,
 * sends an unlock command chosen by protocol version. Detector responses then reach
 * handleResponse, which moves to W4_DISCONNECT_REQ once the unlock is acknowledged and announces
 * that in/out commands may follow. Stop, timeout, loss of authentication and detector disconnect
 * requests all lead to requestDisconnect or finishProcedure, which report the stored result. One
 * static scheduler thread delays a detector-requested disconnect by 3000 ms, and finishing or
 * stopping cancels any delay still pending.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.ActivationFlags;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DisconnectReason;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorPosition;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockUtils2;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.UnlockMode;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DisconnectReqCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DxTokenHashCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.NotificationsUpdateCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.UnlockBasicCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.UnlockCmd;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.SetEnabledNotificationsMaskResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AutoUnlockProcedure extends Procedure {

    private final static String TAG = "b";

    /**
     * Static, so every instance shares this one worker thread, and delayed disconnects run on it
     * rather than on the thread that scheduled them.
     */
    private final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Written by restartAuthentication, sendUnlock, a successful unlock ack or UNLOCK_RSP, and
     * requestDisconnect. Read by onAuthentication to choose the final result and by canSendInOut.
     */
    private UnlockState state = UnlockState.AUTHENTICATING;
    /**
     * Set when the detector sends DISCONNECT_REQ_CMD. It lets onAuthentication treat a loss of
     * authentication during UNLOCKING as an expected end instead of a failure.
     */
    private boolean disconnectRequested;
    /**
     * When true, continueProcedure skips sendUnlock and sendUnlock leaves the timer alone.
     */
    private boolean passwordSent = false;

    private enum UnlockState {
        AUTHENTICATING,
        UNLOCKING,
        W4_DISCONNECT_REQ,
        DISCONNECTING,
    }

    public AutoUnlockProcedure(AuthenticationManager2 authenticationManager, SweDevice detector) {
        super(TAG, authenticationManager, detector, 20000);
    }

    private void restartAuthentication() {
        state = UnlockState.AUTHENTICATING;
        authenticator.startAuthentication(lockContext, false);
    }

    /**
     * The state is set before disconnecting, so the NOT_AUTHENTICATED callback that follows
     * finishes with the stored result instead of FAILURE.
     */
    private void requestDisconnect() {
        state = UnlockState.DISCONNECTING;
        authenticator.disconnect(lockContext, result);
    }

    @Override
    public void onAuthentication(AuthenticationManager2.AuthState authState) {
        // On NOT_AUTHENTICATED the stored result is kept if the disconnect was ours, if the
        // detector asked for it during UNLOCKING, or if the result is already STOPPED_LOW_BATTERY.
        // Every other case becomes FAILURE. For example, losing authentication while still
        // AUTHENTICATING with a null or STOPPED result reports FAILURE.
        switch (authState) {
            case NOT_AUTHENTICATED:
                if (state == UnlockState.DISCONNECTING) {
                    finishProcedure(result);
                } else if (state == UnlockState.UNLOCKING && disconnectRequested) {
                    finishProcedure(result);
                } else if (result == SessionResult.STOPPED_LOW_BATTERY) {
                    finishProcedure(result);
                } else {
                    finishProcedure(SessionResult.FAILURE);
                }
                break;

            case AUTHENTICATED:
                break;
        }
    }

    @Override
    public void start(Listener listener) {
        super.start(listener);
        // Cleared on each start, so a flag left by an earlier run of this instance cannot soften a
        // later failure.
        disconnectRequested = false;

        // For any other AuthState value, start sends nothing and waits for callbacks.
        if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.NOT_AUTHENTICATED) {
            restartAuthentication();
        } else if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.AUTHENTICATED) {
            sendUnlock();
        }
    }

    @Override
    public void onStart2() {
        // In background mode the procedure ends at once, and stop also requests a disconnect.
        if (lockContext.isBackgroundModeEnabled()) {
            stop(SessionResult.STOPPED);
        }
    }

    @Override
    public void onFinish() {
        // Going through stop cancels any delayed disconnect and disconnects with STOPPED.
        stop(SessionResult.STOPPED);
    }

    @Override
    protected boolean canSendInOut() {
        // In/out commands are allowed only from unlock acknowledgement until requestDisconnect
        // changes the state.
        return state == UnlockState.W4_DISCONNECT_REQ;
    }

    @Override
    public void continueProcedure() {
        // When both password and token are required, the timer is set to the GUI locking timeout
        // times 1000 (10 becomes 10000) and a token hash command is sent. When only a password is
        // required, the timer is set to 30000 and the user is asked. Otherwise the unlock is sent
        // unless a password was already sent.
        if (lockContext.getKeyFeatures().isPasswordRequired() && lockContext.getKeyFeatures().isTokenEnabled()) {
            lockContext.getProcedure().restartTimer(lockContext.getGuiLockingTimeout()*1000);

            Logger2.logDebug(TAG, "Should ask for token");
            try {
                authenticator.sendCommand(lockContext, new DxTokenHashCmd(0, new byte[16]));
            } catch (NotAuthenticatedException e) {
                // The failure is only logged; the procedure keeps waiting until its timer runs
                // out.
                Logger2.logError(TAG, "NotAuthenticatedException");
            }
        } else if (lockContext.getKeyFeatures().isPasswordRequired()) {
            Logger2.logDebug(TAG, "Password required");
            lockContext.getProcedure().restartTimer(30000);
            super.requestPassword();
        } else if (!passwordSent) {
            sendUnlock();
        }
    }

    @Override
    public void finishAfterTimeout() {
        // If the detector reported an unlock and the door was never opened, a timeout counts as
        // success. Otherwise the existing result is kept and then reported once the disconnect
        // completes.
        if (receivedUnlocked && !doorOpened) {
            // We want to indicate successful unlock
            result = SessionResult.SUCCESS;
        }
        requestDisconnect();
    }
    public void sendUnlock() {
        try {
            state = UnlockState.UNLOCKING;
            // The timer restart is skipped when password and token are both required, because
            // continueProcedure already set the timer, and also once a password was sent.
            if (!(lockContext.getKeyFeatures().isPasswordRequired() && lockContext.getKeyFeatures().isTokenEnabled()) && !passwordSent)
                lockContext.getProcedure().restartTimer(lockContext.getGuiLockingTimeout()*1000);

            // A fresh flags object copies only the enabled bit from the context and forces
            // confirmed to false, so the context's own settings object is not passed.
            final ActivationFlags inOutSettings = new ActivationFlags();
            inOutSettings.setEnabled(lockContext.getInOutSettings().isEnabled());
            inOutSettings.setConfirmed(false);
            // The unlock command variant depends on the detector's protocol version
            if (lockContext.getProtocolVersion() < 3) {
                // Versions below 3 use UnlockCmd, the only variant that carries the remaining
                // timeout.
                authenticator.sendCommand(lockContext, new UnlockCmd(UnlockMode.AUTO_UNLOCK,
                    getRemainingTimeout(), inOutSettings,
                    lockContext.getInOutStatus(),
                    lockContext.getUnlockTimeout(),
                    lockContext.getOutLockRssiDisabled(),
                    lockContext.getInUnlockRssiDisabled(),
                    lockContext.getInLockRssiDisabled()));
            } else if (lockContext.getProtocolVersion() <= 9) {
                // Versions 3 through 9 use UnlockBasicCmd with a fixed AUTO_UNLOCK mode.
                authenticator.sendCommand(lockContext, new UnlockBasicCmd(UnlockMode.AUTO_UNLOCK, inOutSettings,
                    lockContext.getInOutStatus(),
                    lockContext.getUnlockTimeout(),
                    lockContext.getOutLockRssiDisabled(),
                    lockContext.getInUnlockRssiDisabled(),
                    lockContext.getInLockRssiDisabled()));
            } else {
                // Version 10 and above take the mode from the context's unlock type. For example,
                // version 9 still sends AUTO_UNLOCK, while version 10 sends getUnlockType().
                authenticator.sendCommand(lockContext, new UnlockBasicCmd(lockContext.getUnlockType(), inOutSettings,
                    lockContext.getInOutStatus(),
                    lockContext.getUnlockTimeout(),
                    lockContext.getOutLockRssiDisabled(),
                    lockContext.getInUnlockRssiDisabled(),
                    lockContext.getInLockRssiDisabled()));
            }
        } catch (NotAuthenticatedException e) {
            // Only logged. The state stays UNLOCKING and nothing is retried here.
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * Runs on the shared scheduler thread, so requestDisconnect is then called from that thread.
     */
    final Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            requestDisconnect(); }
    };

    /**
     * Volatile because it is written when a disconnect is scheduled and cleared by
     * cancelPendingDisconnect, which can run on a different thread.
     */
    private volatile ScheduledFuture<?> pendingDisconnect;

    private void scheduleDisconnect() {
        pendingDisconnect = scheduler.schedule(disconnectTask, 3000, TimeUnit.MILLISECONDS);
    }

    private void cancelPendingDisconnect() {
        // The field is read once into a local and cleared before cancelling, so one snapshot is
        // cancelled and the field ends up null either way. cancel(false) does not interrupt a task
        // that is already running, so such a disconnect still proceeds.
        ScheduledFuture<?> pending = pendingDisconnect;
        pendingDisconnect = null;
        if (pending != null) {
            pending.cancel(false);
        }
    }

    @Override
    protected void finishProcedure(SessionResult result) {
        // Cancelling first stops a delayed disconnect from firing after the procedure has
        // finished.
        cancelPendingDisconnect();
        super.finishProcedure(result);
    }

    @Override
    public void stop(SessionResult result) {
        cancelPendingDisconnect();
        super.stop(result);

        // The result is assigned after super.stop, so requestDisconnect and the later finish both
        // use the caller's value.
        this.result = result;

        requestDisconnect();
    }

    @Override
    public boolean handleResponse(CmdResponse response) {
        switch (response.getResponse()) {
            case DISCONNECT_REQ_CMD:
                // A KEY_DISABLED reason disconnects immediately. Any other reason waits 3000 ms on
                // the scheduler. The base class sees the request in both cases.
                disconnectRequested = true;
                if (((DisconnectReqCmd) response).getDxReason() == DisconnectReason.KEY_DISABLED) {
                    requestDisconnect();
                } else {
                    scheduleDisconnect();
                }
                super.handleResponse(response);
                break;

            case GET_IDENTIFICATION_CMD:
                // Consumed and reported as handled, without passing it to the base class.
                break;

            case ACK_RSP:
                AckResponse ackResponse = (AckResponse) response;
                // An unlock ack with SUCCESS does the same as UNLOCK_RSP: it enters
                // W4_DISCONNECT_REQ, sends the entered-wait action and broadcasts
                // ready-for-commands with the device id. NOT_AUTHENTICATED fails the session, and
                // other statuses are ignored.
                if (ackResponse.getRequestType().equals(PacketType.UNLOCK_CMD)) {
                    switch (ackResponse.getStatus()) {
                        case SUCCESS:
                            state = UnlockState.W4_DISCONNECT_REQ;

                            EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_ENTERED_W4_DISC");
                            EventBroadcaster broadcaster = EventBroadcaster.getInstance();
                            BroadcastIntent readyIntent = broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS");
                            readyIntent.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID",
                                    lockContext.getDeviceId());
                            broadcaster.sendMessage(readyIntent);
                            break;

                        case NOT_AUTHENTICATED:
                            finishProcedure(SessionResult.FAILURE);
                            break;

                        default:
                            break;
                    }
                } else if (ackResponse.getRequestType().equals(PacketType.SEND_CODE_CMD)) {
                    Logger2.logDebug(TAG, "Got SEND_CODE_CMD ACK: " + ackResponse.getStatus());
                    switch (ackResponse.getStatus()) {
                        case SUCCESS:
                            sendUnlock();
                            break;

                        default:
                            // Relies on the base class counter of password requests. At 2 the user
                            // is asked again; at 3 or more the session stops with
                            // FAILURE_BAD_PASSWORD.
                            if (passwordRequests >= 3)
                                stop(SessionResult.FAILURE_BAD_PASSWORD);
                            else
                                super.requestPassword();
                            break;
                    }
                } else
                    super.handleResponse(response);
                break;

            case DET_TYPE_NAME_CMD:
                    // Below version 8 the response is a DetectorNameCmd; from 8 on it is a
                    // DetectorInfoCmd, which also carries key type and access level. An empty name
                    // leaves the stored name unchanged.
                    if (lockContext.getProtocolVersion() < 8) {
                        DetectorNameCmd detectorNameCmd = (DetectorNameCmd) response;
                        if (!detectorNameCmd.getName().equalsIgnoreCase(""))
                            lockContext.setDeviceName(detectorNameCmd.getName());
                        lockContext.setDoorType(detectorNameCmd.getDetectorType());
                    } else {
                        DetectorInfoCmd detectorInfoCmd = (DetectorInfoCmd) response;
                        if (!detectorInfoCmd.getName().equalsIgnoreCase(""))
                            lockContext.setDeviceName(detectorInfoCmd.getName());
                        lockContext.setDoorType(detectorInfoCmd.getDetectorType());
                        lockContext.setDetectorSide(detectorInfoCmd.getKeyType());
                        lockContext.setKeyFeatures(detectorInfoCmd.getAccessLevel());
                        lockContext.setKeyFeatures(detectorInfoCmd.getAccessLevel());
                        Logger2.logDebug(TAG, "AUTO GOT KEY FEATURES: " + detectorInfoCmd.getAccessLevel());
                        if (detectorInfoCmd.getAccessLevel().isSimpleMode())
                            setSimpleMode(true);
                    }
                // The context is saved and the update announced before authentication is
                // requested.
                DatabaseHelper.getInstance().updateDetector(lockContext);
                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.DETECTOR_NAME_TYPE_UPDATED");
                requestAuthentication();
                break;

            case NOTIFICATIONS_UPDATE_CMD:
                NotificationsUpdateCmd notificationsUpdateCmd = (NotificationsUpdateCmd) response;
                if (notificationsUpdateCmd.getNotifications().getDoorPosition() != DoorPosition.OPEN) {
                    notificationsUpdateCmd.getNotifications().isUnlocked();
                    LockStatus status = LockStatus.UNLOCKED;
                }

                super.handleResponse(response);
                break;

            case UNLOCK_RSP:
                state = UnlockState.W4_DISCONNECT_REQ;

                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_ENTERED_W4_DISC");
                EventBroadcaster broadcaster = EventBroadcaster.getInstance();
                BroadcastIntent readyIntent = broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS");
                readyIntent.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId());
                broadcaster.sendMessage(readyIntent);

                super.handleResponse(response);
                break;

            case SET_ENABLED_NOTIFICATIONS_MASK_RSP:
                SetEnabledNotificationsMaskResponse setEnableNotificationsMaskResponse =
                        (SetEnabledNotificationsMaskResponse) response;
                if (setEnableNotificationsMaskResponse.getNotificationsMask().getDoorPosition() != DoorPosition.OPEN) {
                    setEnableNotificationsMaskResponse.getNotificationsMask().isUnlocked();
                    LockStatus lockStatus = LockStatus.UNLOCKED;
                }

                BroadcastIntent intent = EventBroadcaster.getInstance()
                        .createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY");
                // The raw level is a signed byte, so 0 and raw values above 127, which read as
                // negative, are neither stored nor broadcast.
                byte batteryLevel = setEnableNotificationsMaskResponse.getNotificationsMask().getBatteryLevel();
                if (batteryLevel > 0) {
                    // The percentage and the raw value are both kept on the context, and only the
                    // percentage is broadcast.
                    int batteryLevelInt = LockUtils2.batteryPercent(batteryLevel);
                    lockContext.setBattInfo(batteryLevelInt);
                    lockContext.setBatteryRaw(batteryLevel);
                    intent.addInt("com.dalvora.sweblelocksystem.status_battery_extra_level", batteryLevelInt);
                    intent.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId());
                    EventBroadcaster.getInstance().sendMessage(intent);
                }

                super.handleResponse(response);
                break;

            default:
                // Unhandled types return false only when the base class also declines them.
                if (!super.handleResponse(response)) {
                    return false;
                }
                break;
        }
        return true;
    }
}
