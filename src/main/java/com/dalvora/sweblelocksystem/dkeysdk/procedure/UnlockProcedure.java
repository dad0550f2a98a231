/*
 * Runs a direct-unlock session with a lock device. `start` either authenticates or sends the
 * unlock command at once; `sendUnlock` picks the older or newer command form by protocol version.
 * `continueProcedure` routes code-protected keys into a token request or a password request, and a
 * successful code acknowledgement sends the unlock. When the unlock is answered, the session
 * disconnects. On protocol 27 and later, if the door was locked, the disconnect is delayed up to
 * 2000 ms on a per-instance scheduler. During that delay a lock/unlock status report disconnects
 * at once, and `finishProcedure` cancels any pending delay. `state` and `unlockAcknowledged`
 * decide whether the `NOT_AUTHENTICATED` callback that follows a disconnect keeps the stored
 * result or reports `FAILURE`.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DisconnectReason;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockUtils2;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.model.StatusReportType;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.model.UnlockMode;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DisconnectReqCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DxTokenHashCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.StatusReportReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.UnlockBasicCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.UnlockCmd;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.SetEnabledNotificationsMaskResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnlockResultRsp;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnlockRsp;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UnlockProcedure extends Procedure {
    private static final String TAG = "f";
    /**
     * Set by `UNLOCK_RSP`, by a successful `UNLOCK_CMD` ack, or by detector info; cleared by
     * `start` and `sendUnlock`.
     */
    private boolean unlockAcknowledged;
    private boolean passwordSent = false;
    /**
     * Captures the lock status from before `UNLOCK_RSP` overwrites it; this decides both the
     * delayed disconnect and whether a status report ends the session.
     */
    private boolean doorWasLocked = false;

    private enum UnlockState {
        AUTHENTICATING,
        UNLOCKING,
        DISCONNECTING
    }

    private UnlockState
            state = UnlockState.AUTHENTICATING;
    private ScheduledExecutorService scheduler4 = newScheduler();

    /**
     * One core thread that may time out after 2000 ms idle, so an instance that is not waiting
     * holds no live thread.
     */
    private static ScheduledExecutorService newScheduler() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setKeepAliveTime(2000, TimeUnit.MILLISECONDS);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
    /**
     * Holds the pending delayed disconnect, or `null` when none is scheduled.
     */
    private ScheduledFuture<?> disconnectFuture = null;
    private Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    public UnlockProcedure(AuthenticationManager2 auth, SweDevice ctx) {
        super(TAG, auth, ctx, 20000);
    }

    /**
     * `DISCONNECTING` is set before asking the authenticator, so the resulting `NOT_AUTHENTICATED`
     * keeps the stored result.
     */
    private void disconnect() {
        state = UnlockState.DISCONNECTING;
        authenticator.disconnect(lockContext, result);
    }

    @Override
    protected void finishProcedure(SessionResult result) {
        // Read and clear first, so the delayed disconnect cannot fire after finishing;
        // `cancel(false)` lets a disconnect that is already running complete.
        ScheduledFuture<?> pending = disconnectFuture;
        disconnectFuture = null;
        if (pending != null) {
            pending.cancel(false);
        }
        super.finishProcedure(result);
    }

    @Override
    protected boolean canSendInOut() {
        return false;
    }

    @Override
    public void onAuthentication(AuthenticationManager2.AuthState auth) {
        switch (auth) {
            case NOT_AUTHENTICATED:


                // For example, if the link drops after `sendUnlock` but before any reply, the
                // state is `UNLOCKING` with no acknowledgement, so the outcome is `FAILURE` unless
                // the result was already `STOPPED_LOW_BATTERY`.
                if (state == UnlockState.DISCONNECTING)
                    finishProcedure(result);
                else if (state == UnlockState.UNLOCKING && unlockAcknowledged)
                    finishProcedure(result);
                else if (result == SessionResult.STOPPED_LOW_BATTERY)
                    finishProcedure(result);
                else
                    finishProcedure(SessionResult.FAILURE);


                break;
        }
    }

    @Override
    public void start(Listener listener) {
        super.start(listener);
        // Cleared before authentication starts, so an earlier run cannot make a new drop look
        // acknowledged.
        unlockAcknowledged = false;

        if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.NOT_AUTHENTICATED) {
            restartAuthentication();
        } else if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.AUTHENTICATED) {
            sendUnlock();
        }

    }

    @Override
    public void onStart2() {
        stop(SessionResult.STOPPED);
    }

    @Override
    public void onFinish() {
        stop(SessionResult.STOPPED);
    }

    @Override
    public void continueProcedure() {

        // Code-protected keys take either the token path or the password path; keys without a code
        // send the unlock directly unless `passwordSent` is set.
        if (lockContext.getKeyFeatures().isCodeRequired()) {

            if (lockContext.getKeyFeatures().isLockHashRequired()) {
                //Should ask for token
                Logger2.logDebug(TAG, "Should ask for token");
                try {
                    DxTokenHashCmd cmd = new DxTokenHashCmd(0, new byte[16]);
                    authenticator.sendCommand(lockContext, cmd);
                } catch (NotAuthenticatedException e) {
                    Logger2.logDebug(TAG, "NotAuthenticatedException");
                }

            } else {
                // Need password
                Logger2.logDebug(TAG, "Password required");
                // Allow at most 30s for the password request
                lockContext.getProcedure().restartTimer(30000);
                super.requestPassword();
            }
        } else {
            if (!passwordSent) {
                sendUnlock();
            }
        }
    }

    @Override
    public void finishAfterTimeout() {
        // Disconnects with whatever result is already stored, without replacing it.
        disconnect();
    }

    /**
     * Clears the acknowledgement and enters `UNLOCKING` before sending; if the send throws, the
     * exception is only logged and the state stays `UNLOCKING`.
     */
    public void sendUnlock() {
        try {
            unlockAcknowledged = false;
            state = UnlockState.UNLOCKING;
            // Below protocol 3 the `UnlockCmd` form takes an extra 5000 argument; later protocols
            // use `UnlockBasicCmd`, which has no such argument.
            if (lockContext.getProtocolVersion() < 3) {
                authenticator.sendCommand(lockContext, new UnlockCmd(UnlockMode.DIRECT_UNLOCK,
                        5000, lockContext.getInOutSettings(), lockContext.getInOutStatus(),
                        lockContext.getOutUnlockRssiDisabled(), lockContext.getOutLockRssiDisabled(),
                        lockContext.getInUnlockRssiDisabled(), lockContext.getInLockRssiDisabled()));
            } else {
                authenticator.sendCommand(lockContext, new UnlockBasicCmd(UnlockMode.DIRECT_UNLOCK,
                        lockContext.getInOutSettings(), lockContext.getInOutStatus(),
                        lockContext.getOutUnlockRssiDisabled(), lockContext.getOutLockRssiDisabled(),
                        lockContext.getInUnlockRssiDisabled(), lockContext.getInLockRssiDisabled()));
            }
        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    private void restartAuthentication() {
        state = UnlockState.AUTHENTICATING;
        authenticator.startAuthentication(lockContext, false);
    }

    @Override
    public void stop(SessionResult result) {
        super.stop(result);
        this.result = result;
        disconnect();
    }

    @Override
    public boolean handleResponse(CmdResponse response) {

        switch (response.getResponse()) {
            case GET_IDENTIFICATION_CMD:
                break;
            case UNLOCK_RSP:

                // Below 17 the response's token becomes the GUI locking timeout; from 17 on its
                // serial is used. Both are cast to int.
                if (lockContext.getProtocolVersion() < 17) {
                    final UnlockRsp msg = (UnlockRsp) response;
                    lockContext.setGuiLockingTimeout((int) msg.getToken());
                } else if (lockContext.getProtocolVersion() >= 17) {
                    final UnlockResultRsp msg = (UnlockResultRsp) response;
                    lockContext.setGuiLockingTimeout((int) msg.getSerial());
                }

                unlockAcknowledged = true;
                Logger2.logDebug(TAG, "Unlock RSP when have unlockStatus: " + lockContext.getNotifications().getUnlockStatus());

                doorWasLocked = false;

                // Uses the status from before this response is applied.
                if (lockContext.getNotifications().getUnlockStatus() == LockStatus.SECURITY_LOCKED ||
                        lockContext.getNotifications().getUnlockStatus() == LockStatus.LOCKED) {
                    doorWasLocked = true;
                }

                // `LOCKED` becomes `UNLOCKED` and `UNLOCKED` stays; any other status becomes
                // `UNLOCKED_SECURITY_LOCKED`. For example, `SECURITY_LOCKED` sets `doorWasLocked`
                // and then becomes `UNLOCKED_SECURITY_LOCKED`.
                if (lockContext.getNotifications().getUnlockStatus() == LockStatus.LOCKED) {
                    lockContext.getNotifications().setUnlockStatus(
                            LockStatus.UNLOCKED);
                } else if (lockContext.getNotifications().getUnlockStatus() == LockStatus.UNLOCKED) {
                    // Keep the old status.
                    lockContext.getNotifications().setUnlockStatus(
                            LockStatus.UNLOCKED);
                } else {
                    // Any other status: mark as unlocked with security lock.
                    lockContext.getNotifications().setUnlockStatus(
                            LockStatus.UNLOCKED_SECURITY_LOCKED);
                }

                if (lockContext.getProtocolVersion() >= 27) {
                    Logger2.logDebug(TAG, "Got unlockRsp for Dx >= 2.4.0 detector, maybe wait for motor data");

                    if (doorWasLocked) {
                        Logger2.logDebug(TAG, "To allow for motor data, delaying disconnect for MAX 2000 ms");
                        // The future is stored so that a status report or `finishProcedure` can
                        // cancel it.
                        disconnectFuture = scheduler4.schedule(disconnectTask, 2000, TimeUnit.MILLISECONDS);
                    } else {
                        Logger2.logDebug(TAG, "Door was not locked when connected, don't wait for any motor data");
                        disconnect();
                    }
                } else {
                    Logger2.logDebug(TAG, "Got unlockRsp for older detector, just disconnect");
                    disconnect();
                }


                super.handleResponse(response);
                break;
            case DISCONNECT_REQ_CMD:

                final DisconnectReqCmd msg = (DisconnectReqCmd) response;
                // Only `KEY_DISABLED` overrides the result with `FAILURE` and disconnects; every
                // disconnect request is also passed to the base class.
                if (msg.getDxReason() == DisconnectReason.KEY_DISABLED) {
                    result = SessionResult.FAILURE;
                    disconnect();
                }
                super.handleResponse(response);
                break;
            case ACK_RSP:

                final AckResponse ack = (AckResponse) response;

                // An unlock ack always disconnects; a non-success status stores `FAILURE` first,
                // and success counts as acknowledged.
                if (ack.getRequestType().equals(PacketType.UNLOCK_CMD)) {
                    if (ack.getStatus() != ResponseCode.SUCCESS) {
                        result = SessionResult.FAILURE;
                    } else {
                        unlockAcknowledged = true;
                    }
                    disconnect();
                    break;
                } else if (ack.getRequestType().equals(PacketType.SEND_CODE_CMD)) {
                    Logger2.logDebug(TAG, "Got SEND_CODE_CMD ACK: " + ack.getStatus());

                    switch (ack.getStatus()) {
                        case SUCCESS:
                            sendUnlock();
                            return true;
                        default:
                            // A rejected code asks for the password again until `passwordRequests`
                            // reaches 3, then stops with `FAILURE_BAD_PASSWORD`.
                            if (passwordRequests >= 3) {
                                stop(SessionResult.FAILURE_BAD_PASSWORD);
                            } else {
                                super.requestPassword();
                            }
                            return true;
                    }
                } else {
                    // Other ack types go to the base class, and the case returns `true`
                    // regardless.
                    super.handleResponse(ack);
                    break;
                }
            case DET_TYPE_NAME_CMD:
                // Receiving detector info also counts as acknowledged, until the unlock command
                // is sent.
                unlockAcknowledged = true;
                // Below protocol 8 the packet is a `DetectorNameCmd`; from 8 on it is a
                // `DetectorInfoCmd`, which also carries side and access level. An empty name keeps
                // the stored device name.
                if (lockContext.getProtocolVersion() < 8) {
                    final DetectorNameCmd cmd = (DetectorNameCmd) response;
                    if (!cmd.getName().equalsIgnoreCase("")) {
                        lockContext.setDeviceName(cmd.getName());
                    }
                    lockContext.setDoorType(cmd.getDetectorType());
                } else {
                    final DetectorInfoCmd cmd = (DetectorInfoCmd) response;
                    if (!cmd.getName().equalsIgnoreCase("")) {
                        lockContext.setDeviceName(cmd.getName());
                    }
                    lockContext.setDoorType(cmd.getDetectorType());
                    lockContext.setDetectorSide(cmd.getKeyType());
                    lockContext.setKeyFeatures(cmd.getAccessLevel());
                }
                DatabaseHelper.getInstance().updateDetector(lockContext);
                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.DETECTOR_NAME_TYPE_UPDATED");
                // Authentication is requested only after the detector data has been saved and
                // broadcast.
                requestAuthentication();
                break;
            case SET_ENABLED_NOTIFICATIONS_MASK_RSP:
                final SetEnabledNotificationsMaskResponse rsp = (SetEnabledNotificationsMaskResponse) response;
                BroadcastIntent broadcastIntent = EventBroadcaster.getInstance().createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY");
                byte batteryLevel = rsp.getNotificationsMask().getBatteryLevel();
                // Zero, and any raw byte of 0x80 or above (negative as a Java `byte`), skips the
                // battery update and broadcast; the base class still gets the response.
                if (batteryLevel > 0) {
                    int batteryLvl = LockUtils2.batteryPercent(batteryLevel);
                    lockContext.setBattInfo(batteryLvl);
                    lockContext.setBatteryLevel(batteryLevel);
                    broadcastIntent.addInt("com.dalvora.sweblelocksystem.status_battery_extra_level", batteryLvl);
                    broadcastIntent.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID", lockContext.getDeviceId());
                    EventBroadcaster.getInstance().sendMessage(broadcastIntent);
                }
                super.handleResponse(response);
                break;
            case STATUS_REPORT_CMD:
                Logger2.logDebug(TAG, "Received STATUS_REPORT_CMD");

                StatusReportReplyCmd msg2 = (StatusReportReplyCmd) response;
                // Only ends the session when the door was locked before the unlock; other reports
                // fall straight to the default handling.
                if (doorWasLocked && msg2.getStatus() == StatusReportType.LOCK_UNLOCK_REPORT) {
                    Logger2.logDebug(TAG, "Was LOCK_UNLOCK_REPORT, will disconnect now!");
                    // The motor report has arrived, so the delayed disconnect is no longer needed
                    if (disconnectFuture != null) {
                        // `cancel(true)` may interrupt a disconnect already running; the field is
                        // left set and is cleared later in `finishProcedure`.
                        disconnectFuture.cancel(true);
                    }
                    disconnect();
                }
                // Falls through to the default handling
            default:
                // Unhandled types, and status reports after their own handling, return the base
                // class's result.
                if (super.handleResponse(response))
                    return true;
                else
                    return false;
        }
        return true;
    }
}
