/*
 * Base class for one lock session ("procedure") against a single device: it holds the session
 * flags, a per-instance timeout, and the packet handling that all subclasses share. start() adds a
 * listener, schedules the timeout on a scheduler shared by all instances, and reports STARTING.
 * requestAuthentication() begins a notifications-mask exchange: the GET reply triggers a SET, and
 * the SET reply calls the subclass's continueProcedure(). handleResponse() acknowledges packets
 * the lock sends on its own, updates the unlock and door flags and the device's stored
 * notifications, and broadcasts events. finishProcedure() lets only its first call notify
 * listeners and write in/out decisions back to the device; a timer expiry runs onTimeout() and
 * then finishAfterTimeout().
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.model.AutoLockState;
import com.dalvora.sweblelocksystem.dkeysdk.model.DisconnectReason;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorPosition;
import com.dalvora.sweblelocksystem.dkeysdk.model.FeatureState;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.command.DisconnectReqCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.NotificationsUpdateCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.SetEnabledNotificationsMaskCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.StatusReportReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.GetNotificationsMaskCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorSettingCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.InOutSettingCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DxTokenHashReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.SendCodeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetNotificationsMaskResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.SetEnabledNotificationsMaskResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnlockRsp;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnlockResultRsp;
import com.dalvora.sweblelocksystem.dkeysdk.model.Direction;
import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class Procedure {

    private static final String TAG = "p";

    /**
     * One thread serves the timeout tasks of every Procedure instance, so timeout callbacks run on
     * this thread, not on the caller's thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    protected AuthenticationManager2 authenticator;

    protected com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice lockContext;
    private String name;
    /**
     * Starts as SUCCESS; onTimeout() overwrites it with STOPPED or TIMEOUT. finishProcedure()
     * reports its own parameter, not this field.
     */
    protected SessionResult result = SessionResult.SUCCESS;
    /**
     * A value of 0 means no timeout task is scheduled; restartTimer() replaces this value for all
     * later timer starts.
     */
    private int timeoutMs;
    /**
     * One timer per Procedure instance: starting, restarting or stopping it affects only this
     * procedure.
     */
    private ScheduledFuture<?> procedureTimer = null;

    /**
     * Set when a notification or mask reply reports UNLOCKED or UNLOCKED_SECURITY_LOCKED; it picks
     * STOPPED over TIMEOUT on expiry and steers getRealLockingTimeout().
     */
    protected boolean receivedUnlocked;
    /**
     * Last status sent to listeners; it is null until the first updateStatus(), so the first
     * status is always sent.
     */
    private ServiceState status = null;
    /**
     * Set only from the SET_ENABLED_NOTIFICATIONS_MASK_RSP reply, so it reflects the door position
     * at session start, not later openings.
     */
    protected boolean doorInitiallyOpen = false;
    /**
     * Set only through the setter; once true, shouldSetInOut() returns false and the closed-door
     * case of shouldSetInOutAtFinish() no longer applies.
     */
    protected boolean inOutReceived = false;
    /**
     * Set when a CLOSED notification arrives while the stored position is still OPEN.
     */
    protected boolean openedThenClosed = false;
    /**
     * Copied to the device by the first finishProcedure() call.
     */
    protected boolean inOutEnabled = false;
    /**
     * Set on UNLOCK_RSP; both in/out decision methods return false until it is true.
     */
    protected boolean basicUnlockSent;
    /**
     * Read and set under the instance lock in finishProcedure(), so listeners receive a single
     * result.
     */
    protected boolean finished = false;
    /**
     * The detector setting awaiting an ACK; its value goes into the broadcast that ACK produces.
     * It is cleared on SUCCESS or PARAM_NOT_SUPPORTED.
     */
    private DetectorSettingCmd.SettingType2 pendingSetting = null;
    /**
     * A direction queued to be sent after the next detector-setting ACK has been handled.
     */
    private Direction pendingInOut = null;
    /**
     * When true at finish, RSSI detection is enabled, background mode is disabled, and the device
     * is saved through DatabaseHelper.
     */
    private boolean simpleMode = false;

    /**
     * Counts requestPassword() calls; the constructor resets it to 0.
     */
    protected int passwordRequests = 0;
    /**
     * Set by an OPEN door notification during the session, unlike doorInitiallyOpen, which comes
     * from the initial mask reply.
     */
    protected boolean doorOpened;

    /**
     * Stores the inputs and sets the device's GUI locking timeout to 0; door notifications raise
     * it to 2000 later. No timer runs until start().
     */
    public Procedure(String name, AuthenticationManager2 authenticator, com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice lockContext, int timeoutMs) {
        this.name = name;
        this.authenticator = authenticator;
        this.lockContext = lockContext;
        this.timeoutMs = timeoutMs;
        this.receivedUnlocked = false;
        basicUnlockSent = false;
        passwordRequests = 0;
        lockContext.setGuiLockingTimeout(0);
    }

    /**
     * Cancels any earlier task first, so each instance has at most one pending timeout task. With
     * timeoutMs equal to 0, no timeout fires at all.
     */
    private void startProcedureTimer() {
        Logger2.logDebug(TAG, "startProcedureTimer for " + this.timeoutMs + " ms");
        stopProcedureTimer();

        if (timeoutMs != 0) {
            Logger2.logDebug(TAG, "schedule");
            procedureTimer = scheduler.schedule(timeoutTask, timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    public void setInOutReceived(boolean inOutReceived) {
        this.inOutReceived = inOutReceived;
    }

    /**
     * Passes the session keys through to the authenticator, which encrypts the commands sent here.
     */
    public void setSessionKeys(byte[] sessionKeys) {
        authenticator.setSessionKeys(sessionKeys);
    }

    /**
     * Clears the device's running and busy flags on every call, but only the first call stops the
     * timer, stores the in/out decisions and notifies listeners.
     */
    protected void finishProcedure(SessionResult result) {

        // Protocol versions 2 to 24 are reported as too low.
        if (lockContext.getProtocolVersion() > 1) {
            if (lockContext.getProtocolVersion() < 0x19) {
                result = SessionResult.PROT_VERSION_TOO_LOW;
            }
        }

        // These device flags are cleared before the once-only guard, so repeated calls still clear
        // them.
        lockContext.setProcedureRunning(false);
        lockContext.setBusy(false);

        boolean first;
        // The check and the set happen together under the instance lock, so two concurrent calls
        // (for example one from the scheduler thread and one from a caller) cannot both get first
        // equal to true.
        synchronized (this) {
            first = !finished;
            finished = true;
        }
        if (first) {
            Logger2.logDebug(TAG, "finishProcedure: SHOULD SET SIMPLE MODE: " + simpleMode);
            if (simpleMode) {
                lockContext.setRssiDetectionEnabled(true);
                lockContext.setBackgroundModeEnabled(false);
                DatabaseHelper.getInstance().updateDetector(lockContext);
            }

            finished = true;

            // Cancelling here keeps a still-pending timeout task from running onTimeout() after
            // the procedure has already finished.
            stopProcedureTimer();

            // Both in/out decisions are computed now, from the current door position and session
            // flags, and stored on the device for later use.
            lockContext.setInOutEnabled(inOutEnabled);
            lockContext.setShouldSetInOutAtFinish(shouldSetInOutAtFinish());
            lockContext.setShouldSetInOut(shouldSetInOut());

            // Listeners receive the local result, which the protocol check above may have
            // replaced. For example, protocol version 10 turns SUCCESS into PROT_VERSION_TOO_LOW.
            for (Listener listener : listeners) {
                listener.onProcedureResult(result);
            }
        }
    }

    /**
     * Listeners hear only about changes: calling it again with the current status does nothing.
     */
    protected void updateStatus(com.dalvora.sweblelocksystem.dkeysdk.procedure.ServiceState status) {
        if ((this.status == null) || (this.status != status)) {
            this.status = status;
            for (Listener l : listeners) {
                l.onStatusChange(status);
            }
        }
    }

    /**
     * Ends the session with NOT_ASSOCIATED through the normal finish path, so the once-only rules
     * apply.
     */
    public void notAssociated() {
        finishProcedure(SessionResult.NOT_ASSOCIATED);
    }

    public String getName() {
        return name;
    }

    /**
     * Reads this procedure's own timer.
     * Returns 0 when none was ever scheduled. The delay is in milliseconds, truncated to int.
     */
    protected int getRemainingTimeout() {
        ScheduledFuture<?> timer = procedureTimer;
        if (timer != null) {
            // stopProcedureTimer() does not clear the field, so after a cancel or a fire this
            // still reads the old future; its delay keeps shrinking and can go below zero.
            Long delay = timer.getDelay(TimeUnit.MILLISECONDS);
            return delay.intValue();
        }
        return 0;
    }


    public abstract void onAuthentication(AuthenticationManager2.AuthState state);

    public abstract void onStart2();

    public abstract void onFinish();

    /**
     * Returns -1 when no GUI timeout is known. Mode changes get the time left on the procedure
     * timer. Other procedure types get the GUI locking timeout directly.
     */
    public int getRealLockingTimeout() {

        if (lockContext.getGuiLockingTimeout() == -1) {
            Logger2.logError(TAG, "getRealLockingTimeout called before locking timeout received");
            return -1;
        }

        if (this instanceof ModeChangeHandler) {
            return getRemainingTimeout();
        } else if ((this instanceof AutoUnlockProcedure) || (this instanceof UnlockProcedure2)) {
            // For the two unlock types, this branch, the next two and the fallback all return the
            // time left on the procedure timer. Only the branch below, where the unlock was seen
            // and the door was opened and is now closed, returns the GUI timeout. Example:
            // UNLOCKED, then OPEN, then CLOSED notifications set it to 2000, so 2000 is returned.
            if (receivedUnlocked && !doorOpened && (lockContext.getNotifications().getDoorPosition() == DoorPosition.CLOSED) && (lockContext.getNotifications().getUnlockStatus() == LockStatus.UNLOCKED)) {
                return getRemainingTimeout();
            }
            if (!receivedUnlocked && !doorOpened) {
                return getRemainingTimeout();
            }

            if (receivedUnlocked && !doorOpened && (lockContext.getNotifications().getDoorPosition() == DoorPosition.CLOSED) && (lockContext.getNotifications().getUnlockStatus() == LockStatus.LOCKED)) {
                return getRemainingTimeout();
            }

            if ((receivedUnlocked && doorOpened && (lockContext.getNotifications().getDoorPosition() == DoorPosition.CLOSED))) {
                return lockContext.getGuiLockingTimeout();
            }

            Logger2.logDebug(TAG, "getRealLockingTimeout called in Auto but use locking timeout from peer");
            return getRemainingTimeout();
        }

        return lockContext.getGuiLockingTimeout();
    }

    /**
     * Needs in/out enabled and an UNLOCK_RSP. It is then true when the door ends OPEN, or ends
     * CLOSED after starting OPEN with no in/out update. Example: initial mask reply OPEN, final
     * CLOSED, inOutReceived false, so the result is true.
     */
    public boolean shouldSetInOutAtFinish() {
        if (!lockContext.getInOutSettings().isEnabled()) {
            Logger2.logDebug(TAG, "InOut disabled, will not set inout!");
            return false;
        }
        if (!basicUnlockSent) {
            Logger2.logDebug(TAG, "Never sent basicUnlock CMD, will not set inout");
            return false;
        }
        Logger2.logDebug(TAG, "Procedure FINISHED with doorPosition " + lockContext.getNotifications().getDoorPosition());
        if (lockContext.getNotifications().getDoorPosition() == DoorPosition.OPEN) {
            Logger2.logDebug(TAG, "Finished with OPEN, NEED inout calc");
            return true;
        } else if (lockContext.getNotifications().getDoorPosition() == DoorPosition.CLOSED && doorInitiallyOpen && !inOutReceived) {
            Logger2.logDebug(TAG, "Finished with closed WITH door initially being opened and has not received inout update, need inout!");
            return true;
        }
        return false;
    }

    /**
     * Same two gates as shouldSetInOutAtFinish(); after them it depends only on whether an in/out
     * update arrived, not on the door position.
     */
    public boolean shouldSetInOut() {
        if (!lockContext.getInOutSettings().isEnabled()) {
            Logger2.logDebug(TAG, "InOut disabled, will not set inout!");
            return false;
        }
        if (!basicUnlockSent) {
            Logger2.logDebug(TAG, "Never sent basicUnlock CMD, will not set inout");
            return false;
        }
        return !inOutReceived;
    }

    /**
     * The counter is raised before the broadcast; the answer comes back through sendPassword().
     */
    protected void requestPassword() {
        passwordRequests++;
        Logger2.logDebug(TAG, "Broadcasting ACTION_KEY_REQUEST_PASSWORD");
        EventBroadcaster broadcaster = EventBroadcaster.getInstance();
        broadcaster.sendMessage(broadcaster.createBroadcast("com.dalvora.sweblelocksystem.action_key_request_password"));
    }

    /**
     * Gate checked by sendInOutSetting(); when false, the direction is only logged and dropped.
     */
    protected abstract boolean canSendInOut();

    /**
     * Only chooses the result; finishing is left to finishAfterTimeout(), which timeoutTask calls
     * right after this.
     */
    protected void onTimeout() {
        Logger2.logDebug(TAG, "Procedure timeout with hasReceivedUnlocked: " + receivedUnlocked);
        if (receivedUnlocked) {
            result = SessionResult.STOPPED;
        } else {
            result = SessionResult.TIMEOUT;
        }
    }

    /**
     * Runs on the shared scheduler thread. onTimeout() runs first so that result is set before
     * finishAfterTimeout() reads it.
     */
    final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
            finishAfterTimeout();
        }
    };

    /**
     * Resumes the subclass flow. It is called directly for old protocols, or at the end of the
     * SET_ENABLED_NOTIFICATIONS_MASK_RSP handling.
     */
    public abstract void continueProcedure();

    /**
     * Protocol versions below 3 skip the mask exchange. Otherwise the GET reply leads to a SET,
     * and the SET reply calls continueProcedure(). If sending throws, the exception is only logged
     * and continueProcedure() is not called here.
     */
    protected void requestAuthentication() {
        if (lockContext.getProtocolVersion() < 3) {
            continueProcedure();
        } else {
            try {
                authenticator.sendCommand(lockContext, new GetNotificationsMaskCmd());
            } catch (NotAuthenticatedException e) {
                Logger2.logException(e, TAG, "");
            }
        }
    }

    /**
     * Called by timeoutTask after onTimeout() has set result.
     */
    public abstract void finishAfterTimeout();

    /**
     * cancel(true) may interrupt a task that is already running; the future stays in the field.
     */
    protected void stopProcedureTimer() {
        Logger2.logDebug(TAG, "stopProcedureTimer");
        if (procedureTimer != null) {
            Logger2.logDebug(TAG, "cancel");
            procedureTimer.cancel(true);
        }
    }

    public interface Listener {
        void onStatusChange(ServiceState state);

        void onProcedureResult(SessionResult result);
    }

    /**
     * There is no duplicate check, so a listener added twice is notified twice.
     */
    private List<Listener> listeners = new ArrayList<>();

    public void addListener(Listener l) {
        listeners.add(l);
    }

    /**
     * The listener is added before updateStatus(), so it receives STARTING; the timeout is already
     * counting by then.
     */
    public void start(Listener listener) {
        lockContext.setStopRequested(false);
        lockContext.setCancelRequested(false);

        addListener(listener);
        startProcedureTimer();
        updateStatus(ServiceState.STARTING);
    }

    protected void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

    /**
     * Reports BUSY and records the pending setting even when sending throws, because the exception
     * is only logged. An ACK then resolves the pending setting.
     */
    private void sendInOutSetting(Direction direction) {
        if (canSendInOut()) {
            Logger2.logDebug(TAG, "Sending UPDATE_DETECTOR_SETTING_CMD for inout");
            try {
                authenticator.sendCommand(lockContext, new InOutSettingCmd(direction));
            } catch (Exception e) {
                Logger2.logException(e, TAG, "");
            }

            updateStatus(ServiceState.BUSY);
            pendingSetting = DetectorSettingCmd.SettingType2.IN_OUT_SETTING;
        } else {
            Logger2.logDebug(TAG, "Procedure was not in W4_DISC, ignoring UPDATE_DETECTOR_SETTING_CMD for inout!");
        }
    }

    /**
     * In this class, stop only publishes STOPPING to listeners; finishing goes through
     * finishProcedure().
     */
    public void stop(SessionResult result) {
        updateStatus(ServiceState.STOPPING);
    }

    /**
     * Unlike startProcedureTimer(), this keeps the new duration for later starts; millis equal to
     * 0 cancels the timer without scheduling a new one.
     */
    public void restartTimer(int millis) {
        Logger2.logDebug(TAG, "restartProcedureTimer for " + millis + " ms");
        timeoutMs = millis;
        stopProcedureTimer();
        if (timeoutMs != 0) {
            Logger2.logDebug(TAG, "schedule!");
            procedureTimer = scheduler.schedule(timeoutTask, timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The seven flags are passed to the command in this exact order, so callers must keep the
     * positions aligned.
     */
    private void sendEnabledNotifications(boolean lockEvent, boolean unlockEvent,
                                          boolean doorOpenEvent, boolean doorCloseEvent,
                                          boolean lowBatteryEvent, boolean keyUseEvent, boolean alarmEvent) {
        try {
            authenticator.sendCommand(lockContext, new SetEnabledNotificationsMaskCmd(lockEvent, unlockEvent, doorOpenEvent, doorCloseEvent, lowBatteryEvent, keyUseEvent, alarmEvent));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    private void sendAck(ResponseCode responseCode, PacketType packetType) {
        try {
            authenticator.sendCommand(lockContext, new AckResponse(responseCode, packetType));
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    /**
     * The busy flag picks the BUSY or IDLE action, and the device id travels as an extra; the code
     * here calls it only with false.
     */
    private void broadcastServerAuth(boolean busy) {
        String intentAction;
        EventBroadcaster broadcaster = EventBroadcaster.getInstance();

        if (busy) {
            intentAction = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DX_SERVER_AUTH_BUSY";
        } else {
            intentAction = "com.dalvora.sweblelocksystem.centrallib.action.ACTION_DX_SERVER_AUTH_IDLE";
        }

        BroadcastIntent intent = broadcaster.createBroadcast(intentAction)
                .addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId());
        broadcaster.sendMessage(intent);
    }

    /**
     * Returns true when a packet is fully handled. It returns false for status reports (after
     * broadcasting them), for ACKs of other request types, and for any type not listed.
     */
    public boolean handleResponse(CmdResponse response) {
        EventBroadcaster broadcaster = EventBroadcaster.getInstance();
        switch (response.getType()) {
            case DISCONNECT_REQ_CMD:
                // The ACK goes out before the reason is read, so every disconnect request is
                // acknowledged.
                sendAck(ResponseCode.SUCCESS, PacketType.DISCONNECT_REQ_CMD);
                DisconnectReqCmd disc = (DisconnectReqCmd) response;
                if (disc.getDxReason() == DisconnectReason.KEY_DISABLED) {
                    lockContext.getKeyFeatures().setDisabled(true);
                    // Both branches broadcast the same action; only UnlockProcedure2 adds the
                    // PROCEDURE extra with value 7.
                    if (!(this instanceof UnlockProcedure2)) {
                        Logger2.logDebug(TAG, "BROADCAST KEY DISABLED");
                        EventBroadcaster.getInstance().sendMessage(broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_DISCONNECTED_KEY_DISABLED")
                                .addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId()));
                    } else {
                        EventBroadcaster.getInstance().sendMessage(broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_DISCONNECTED_KEY_DISABLED")
                                .addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId())
                                .addInt("com.dalvora.sweblelocksystem.centrallib.extra.PROCEDURE", 7));
                    }
                }
                return true;
            case ACK_RSP:
                AckResponse ack = (AckResponse) response;
                // Only ACKs for detector-setting updates are handled here. Other statuses leave
                // pendingSetting unchanged but still reach the pending in/out step below.
                if (ack.getRequestType().equals(PacketType.UPDATE_DETECTOR_SETTING_CMD)) {
                    switch (ack.getStatus()) {
                        case SUCCESS:
                            Logger2.logDebug(TAG, "Got SUCCESS on UPDATE_DETECTOR_SETTING_CMD for type: " + (int) pendingSetting.getValue() + " broadcasting!");
                            BroadcastIntent i = broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_DETECTOR_SETTING_UPDATED")
                                    .addInt("com.dalvora.sweblelocksystem.centrallib.extra.DETECTOR_SETTING_TYPE", pendingSetting.getValue())
                                    .addInt("com.dalvora.sweblelocksystem.centrallib.extra.DETECTOR_SETTING_SUCCESS", 1);
                            broadcaster.sendMessage(i);
                            pendingSetting = null;
                            break;
                        case PARAM_NOT_SUPPORTED:
                            Logger2.logError(TAG, "Got FAIL on UPDATE_DETECTOR_SETTING_CMD for type: " + (int) pendingSetting.getValue() + " broadcasting!");
                            BroadcastIntent i2 = broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_DETECTOR_SETTING_UPDATED")
                                    .addInt("com.dalvora.sweblelocksystem.centrallib.extra.DETECTOR_SETTING_TYPE", pendingSetting.getValue())
                                    .addInt("com.dalvora.sweblelocksystem.centrallib.extra.DETECTOR_SETTING_SUCCESS", 2);
                            broadcaster.sendMessage(i2);
                            pendingSetting = null;
                            break;

                    }

                    // A queued direction is sent now, which sets BUSY and a new pendingSetting.
                    // Without one, the status returns to IDLE.
                    if (pendingInOut != null) {
                        Logger2.logDebug(TAG, "Received ACK on UPDATE_DETECTOR_SETTING_CMD with pending inOut toggle, sending InOut!");
                        pendingSetting = DetectorSettingCmd.SettingType2.IN_OUT_SETTING;
                        sendInOutSetting(pendingInOut);
                        pendingInOut = null;
                        return true;
                    } else {
                        updateStatus(ServiceState.IDLE);
                        return true;
                    }
                }
                return false;
            case UNLOCK_RSP:
                if (lockContext.getProtocolVersion() < 0x11) {
                    UnlockRsp unlock = (UnlockRsp) response;
                } else {
                    if (lockContext.getProtocolVersion() >= 0x11) {
                        UnlockResultRsp rsp = (UnlockResultRsp) response;
                    }
                }
                // For every protocol version, the locking-timeout broadcast is sent and
                // basicUnlockSent is set, which opens the gates of both in/out decisions.
                broadcaster.sendAction("com.dalvora.sweblelocksystem.centrallib.action.LOCKING_TIMEOUT_UPDATED");
                basicUnlockSent = true;

                return true;
            case DX_TOKEN_HASH_REPLY_CMD:

                DxTokenHashReplyCmd hash = (DxTokenHashReplyCmd) response;
                // The reply is acknowledged before the hash is checked. A null hash stops the
                // session with STOPPED_SERVER_AUTH_FAILED; otherwise the idle auth broadcast is
                // sent first, then the token broadcast.
                sendAck(ResponseCode.SUCCESS, PacketType.DX_TOKEN_HASH_REPLY_CMD);
                if (hash.getTokenHash() == null) {
                    stop(SessionResult.STOPPED_SERVER_AUTH_FAILED);
                } else {
                    BroadcastIntent bIntent;
                    broadcastServerAuth(false);

                    // The check uses the device's current procedure, not this instance, to choose
                    // between the gateway and normal token-hash actions.
                    if (lockContext.getProcedure() instanceof GatewayController) {
                        bIntent = broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_GW_TOKEN_HASH_RECEIVED")
                                .addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DX_TOKEN_HASH_RESULT", 0x05)
                                .addString("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_TOKEN", hash.getToken())
                                .addString("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_TOKEN_HASH", hash.getTokenHash());
                    } else {
                        bIntent = broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_DX_TOKEN_HASH_RECEIVED")
                                .addInt("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DX_TOKEN_HASH_RESULT", 0x05)
                                .addString("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_TOKEN", hash.getToken())
                                .addString("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_TOKEN_HASH", hash.getTokenHash());
                    }


                    broadcaster.sendMessage(bIntent);

                }
                return true;
            case NOTIFICATIONS_UPDATE_CMD:
                NotificationsUpdateCmd noti = (NotificationsUpdateCmd) response;
                // The unlock and door flags are updated before the merge, so the OPEN check below
                // still compares against the previously stored position.
                sendAck(ResponseCode.SUCCESS, PacketType.NOTIFICATIONS_UPDATE_CMD);

                if (noti.getNotifications().getUnlockStatus() == LockStatus.UNLOCKED || (noti.getNotifications().getUnlockStatus() == LockStatus.UNLOCKED_SECURITY_LOCKED)) {
                    lockContext.clearNoUnlockHandsfreeConnections();
                    receivedUnlocked = true;
                }
                if (noti.getNotifications().getDoorPosition() == DoorPosition.OPEN) {
                    doorOpened = true;
                    lockContext.setGuiLockingTimeout(2000);
                }
                // Example: stored OPEN and incoming CLOSED sets openedThenClosed. An incoming OPEN
                // or CLOSED sets the GUI locking timeout to 2000 either way.
                if (noti.getNotifications().getDoorPosition() == DoorPosition.CLOSED) {
                    if (lockContext.getNotifications() != null && lockContext.getNotifications().getDoorPosition() != null && lockContext.getNotifications().getDoorPosition() == DoorPosition.OPEN) {
                        Logger2.logDebug(TAG, "Received open -> close from door!");
                        openedThenClosed = true;
                    }
                    lockContext.setGuiLockingTimeout(2000);
                }
                lockContext.getNotifications().merge(noti.getNotifications(), false);
                return true;
            case GET_NOTIFICATIONS_MASK_RSP:
                GetNotificationsMaskResponse nMask = (GetNotificationsMaskResponse) response;
                // From version 0x17, AutoUnlock, ModeChange, Unlock2 and DoorLock procedures echo
                // all seven flags. From 0xB, the first three echo five flags and send key-use and
                // alarm as false. Other procedures in either range send all false. Below 0xB, the
                // four lock and door flags are echoed for any procedure. Example: version 20 with
                // DoorLockProcedure sends all false.
                if (lockContext.getProtocolVersion() >= 0x17) {
                    if ((lockContext.getProcedure() instanceof AutoUnlockProcedure) ||
                            (lockContext.getProcedure() instanceof ModeChangeHandler) ||
                            (lockContext.getProcedure() instanceof UnlockProcedure2) ||
                            (lockContext.getProcedure() instanceof DoorLockProcedure)) {
                        sendEnabledNotifications(nMask.isLockEventEnabled(), nMask.isUnlockEventEnabled(), nMask.isDoorOpenEventEnabled(), nMask.isDoorCloseEventEnabled(), nMask.isLowBatteryEventEnabled(),
                                nMask.isKeyUseEventEnabled(), nMask.isAlarmEventEnabled());
                    } else
                        sendEnabledNotifications(false, false, false, false, false, false, false);
                } else if (lockContext.getProtocolVersion() >= 0xB) {
                    if ((lockContext.getProcedure() instanceof AutoUnlockProcedure) ||
                            (lockContext.getProcedure() instanceof ModeChangeHandler) ||
                            (lockContext.getProcedure() instanceof UnlockProcedure2)) {
                        sendEnabledNotifications(nMask.isLockEventEnabled(), nMask.isUnlockEventEnabled(), nMask.isDoorOpenEventEnabled(), nMask.isDoorCloseEventEnabled(), nMask.isLowBatteryEventEnabled(), false, false);
                    } else
                        sendEnabledNotifications(false, false, false, false, false, false, false);
                } else {
                    sendEnabledNotifications(nMask.isLockEventEnabled(), nMask.isUnlockEventEnabled(), nMask.isDoorOpenEventEnabled(), nMask.isDoorCloseEventEnabled(), false, false, false);
                }
                return true;
            case SET_ENABLED_NOTIFICATIONS_MASK_RSP:

                SetEnabledNotificationsMaskResponse sResponse = (SetEnabledNotificationsMaskResponse) response;
                // Only UnlockProcedure, not UnlockProcedure2, has away mode forced to DISABLED,
                // and this happens before the merge, so the device never stores it as enabled.
                if (lockContext.getProcedure() instanceof UnlockProcedure) {
                    if (sResponse.getNotifications().getAwayMode() == FeatureState.ENABLED) {
                        Logger2.logDebug(TAG, "Is direct procedure with away mode initially enabled, will force it to be DISABLED");
                        sResponse.getNotifications().setAwayMode(FeatureState.DISABLED);
                    }
                }
                lockContext.getNotifications().merge(sResponse.getNotifications(), true);
                if (sResponse.getNotifications().getUnlockStatus() == LockStatus.UNLOCKED || (sResponse.getNotifications().getUnlockStatus() == LockStatus.UNLOCKED_SECURITY_LOCKED)) {
                    lockContext.clearNoUnlockHandsfreeConnections();
                    receivedUnlocked = true;
                }
                // An OPEN door here sets doorInitiallyOpen, not doorOpened, because this reply
                // gives the state at session start.
                if (sResponse.getNotifications().getDoorPosition() == DoorPosition.OPEN) {
                    doorInitiallyOpen = true;
                    lockContext.setGuiLockingTimeout(2000);
                }
                // For DoorLockProcedure, the device's away-mode and auto-lock switches are set
                // from this reply; any value other than ENABLED turns them off.
                if (lockContext.getProcedure() instanceof DoorLockProcedure) {
                    if (sResponse.getNotifications().getAwayMode() == FeatureState.ENABLED)
                        lockContext.setAwayModeEnabled(true);
                    else
                        lockContext.setAwayModeEnabled(false);
                    if (sResponse.getNotifications().getShellProtection() == AutoLockState.ENABLED)
                        lockContext.setAutoLockEnabled(true);
                    else
                        lockContext.setAutoLockEnabled(false);
                }

                // This call resumes the subclass flow after the mask exchange started by
                // requestAuthentication().
                continueProcedure();
                return true;
            case STATUS_REPORT_CMD:
                StatusReportReplyCmd sta = (StatusReportReplyCmd) response;

                Logger2.logDebug(TAG, "Received STATUS_REPORT_CMD for " + sta.getReportType());
                BroadcastIntent report = broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_REPORT");
                // The report type code and data go out unchanged as extras; the method returns
                // false even after broadcasting.
                byte type = sta.getReportType().getCode();
                Logger2.logDebug(TAG, "type " + (int) type + " data " + sta.getData());
                report.addInt("com.dalvora.sweblelocksystem.status_report_extra_type", sta.getReportType().getCode());
                report.addString("com.dalvora.sweblelocksystem.status_report_extra_data", sta.getData());

                broadcaster.sendMessage(report);
                return false;
        }
        return false;
    }

    /**
     * The restart targets the device's current procedure. AutoUnlock uses the unlock timeout in
     * seconds times 1000 (for example 30 gives 30000 ms), ModeChange uses 20000 ms, and other
     * types keep their timer.
     */
    public void sendPassword(String password) {
        if (this instanceof AutoUnlockProcedure) {
            lockContext.getProcedure().restartTimer(lockContext.getUnlockTimeout() * 1000);
        } else {
            if (this instanceof ModeChangeHandler) {
                lockContext.getProcedure().restartTimer(20000);
            }
        }

        try {
            Logger2.logDebug(TAG, "Send password");
            SendCodeCmd sendCodeCmd = new SendCodeCmd(password);
            authenticator.sendCommand(lockContext, sendCodeCmd);
        } catch (Exception ex) {
            Logger2.logError(TAG, "Caught exception when sending sendCodeCmd: " + ex.getMessage());
        }
    }
}
