/*
 * Drives one hands-free unlock session with a lock, reacting to authentication callbacks, lock
 * responses and timers. start either begins authentication or, if already authenticated, sends the
 * unlock; continueProcedure and a successful SEND_CODE_CMD acknowledgement also lead to
 * sendUnlock. An unlock acknowledgement or UNLOCK_RSP moves to W4_DISCONNECT_REQ, where
 * notifications track lock and door state, and a DISCONNECT_REQ_CMD schedules disconnect after
 * 3000 ms. The phase field, set along this path, decides which SessionResult onAuthentication
 * reports. Three static single-thread executors, shared by all instances, run the delayed tasks.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorPosition;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockStatus;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockUtils2;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.model.UnlockMode;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.UnlockCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.UnlockBasicCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.NotificationsUpdateCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DxTokenHashCmd;
import com.dalvora.sweblelocksystem.dkeysdk.model.ActivationFlags;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.SetEnabledNotificationsMaskResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnlockRsp;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.UnlockResultRsp;
import com.dalvora.sweblelocksystem.dkeysdk.model.Direction;
import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class UnlockProcedure2
    extends Procedure
{
    /**
     * Progress of the session: setAuthenticating sets AUTHENTICATING, sendUnlock sets UNLOCKING,
     * an unlock ACK with SUCCESS or an UNLOCK_RSP sets W4_DISCONNECT_REQ, and disconnect sets
     * DISCONNECTING.
     */
    private enum Phase
    {
        AUTHENTICATING, UNLOCKING, W4_DISCONNECT_REQ, DISCONNECTING
    }

    /**
     * Tag passed to every Logger2 call and to the superclass constructor.
     */
    private static final String logTag = "h";

    /**
     * Starts as AUTHENTICATING; read by onAuthentication to choose the result and by canSendInOut.
     */
    private Phase phase = Phase.AUTHENTICATING;

    /**
     * Each executor has one thread and is static, so the delayed tasks of all procedures of a kind
     * run one after another on that shared thread.
     */
    private static final ScheduledExecutorService disconnectExecutor =
        Executors.newScheduledThreadPool(1);
    private static final ScheduledExecutorService unlockCheckExecutor =
        Executors.newScheduledThreadPool(1);
    private static final ScheduledExecutorService authCheckExecutor =
        Executors.newScheduledThreadPool(1);

    /**
     * Per instance, so starting a timer in one instance does not replace another instance's handle.
     */
    private ScheduledFuture<?> unlockCheckFuture = null;
    private ScheduledFuture<?> authCheckFuture = null;
    private ScheduledFuture<?> disconnectFuture = null;

    /**
     * Scheduled by scheduleDisconnect 3000 ms after the lock sends DISCONNECT_REQ_CMD.
     */
    final Runnable disconnectTask = new Runnable()
    {
        @Override
        public void run()
        {
            disconnect();
        }
    };

    /**
     * Runs 5000 ms after sendUnlock unless an UNLOCKED notification cancels it first; if the lock
     * still has not reported unlocked, it broadcasts DOOR_LOCKED_AFTER_INITIAL_TO.
     */
    final Runnable unlockCheckTask = new Runnable()
    {
        @Override
        public void run()
        {
            Logger2.logDebug(logTag, "unlockCheckTimer!");
            if (!unlocked)
            {
                Logger2.logDebug(
                    logTag, "Was locked when unlockTimeout, BROADCAST LOCKED AFTER TO");
                broadcastDoorLocked();
            }
        }
    };

    /**
     * Each run either finishes with DISCONNECTED once the authenticator reports NOT_AUTHENTICATED
     * or calls startAuthCheckTimer again, so polling repeats every 5000 ms until then or until
     * finishProcedure cancels it.
     */
    final Runnable authCheckTask = new Runnable()
    {
        @Override
        public void run()
        {
            Logger2.logDebug(
                logTag, "Checking authState after disconnection (has triggered "
                    + "disconnect but procedure has not finished)");
            Logger2.logDebug(logTag, "Auth state is: " + authenticator.getAuthentication(lockContext));
            if (authenticator.getAuthentication(lockContext)
                == AuthenticationManager2.AuthState.NOT_AUTHENTICATED)
            {
                Logger2.logDebug(logTag, "Found NOT AUTHED, will finish procedure");
                finishProcedure(SessionResult.DISCONNECTED);
            }
            else
            {
                Logger2.logDebug(logTag, "Still AUTHED, will restart timer");
                startAuthCheckTimer();
            }
        }
    };

    private boolean internetAvailable = true;

    /**
     * Set by UNLOCKED or UNLOCKED_SECURITY_LOCKED statuses and cleared by LOCKED or
     * SECURITY_LOCKED, from both notification updates and mask responses.
     */
    private boolean unlocked = false;
    /**
     * True only while the last notified unlock status was UNLOCKED_SECURITY_LOCKED; it suppresses
     * nothing once the door is reported locked.
     */
    private boolean securityLocked = false;
    /**
     * Together with the future's delay, this lets isUnlockSentAndCheckOver tell an expired check
     * timer from one that never ran.
     */
    private boolean unlockTimerStarted = false;
    /**
     * Limits finishAfterTimeout to a single extension of the procedure timer.
     */
    private boolean timerRestartedOnce = false;
    /**
     * Reset in start and set on DISCONNECT_REQ_CMD; lets onAuthentication keep the current result
     * when the link drops in UNLOCKING after the lock asked to disconnect.
     */
    private boolean disconnectRequested;
    /**
     * Makes a door OPEN notification restart the procedure timer only the first time.
     */
    private boolean doorOpenRestarted = false;

    public UnlockProcedure2(AuthenticationManager2 authenticationManager, SweDevice lockContext)
    {
        super(logTag, authenticationManager, lockContext, 10000);
    }

    @Override
    public void onAuthentication(AuthenticationManager2.AuthState state)
    {
        // Only NOT_AUTHENTICATED acts. In DISCONNECTING, or UNLOCKING after a disconnect request,
        // the result already set is kept; otherwise UNLOCKING and W4_DISCONNECT_REQ report
        // DISCONNECTED and AUTHENTICATING reports FAILURE, except that STOPPED_LOW_BATTERY is
        // always kept. Example: link lost while waiting for the disconnect request with result
        // STOPPED gives DISCONNECTED.
        switch (state)
        {
            case NOT_AUTHENTICATED:
            {
                if (phase == Phase.DISCONNECTING)
                {
                    finishProcedure(result);
                }
                else if (phase == Phase.UNLOCKING && disconnectRequested)
                {
                    finishProcedure(result);
                }
                else if (phase == Phase.UNLOCKING || phase == Phase.W4_DISCONNECT_REQ)
                {
                    if (result == SessionResult.STOPPED_LOW_BATTERY)
                    {
                        finishProcedure(result);
                    }
                    else
                    {
                        finishProcedure(SessionResult.DISCONNECTED);
                    }
                }
                else
                {
                    if (result == SessionResult.STOPPED_LOW_BATTERY)
                    {
                        finishProcedure(result);
                    }
                    else
                    {
                        finishProcedure(SessionResult.FAILURE);
                    }
                }
            }
            break;
            default:
            {
                /* Nothing to do */
            }
        }
    }

    @Override
    public void onStart2()
    {
        /* Nothing to do */
    }

    @Override
    public void onFinish()
    {
        /* Nothing to do */
    }

    @Override
    public void start(Listener listener)
    {
        // The superclass start runs first, then this instance resets its disconnect flag before
        // looking at the authentication state.
        super.start(listener);
        disconnectRequested = false;
        // Any state other than NOT_AUTHENTICATED or AUTHENTICATED starts neither authentication
        // nor the unlock here.
        if (authenticator.getAuthentication(lockContext)
            == AuthenticationManager2.AuthState.NOT_AUTHENTICATED)
        {
            setAuthenticating();
        }
        else if (authenticator.getAuthentication(lockContext)
            == AuthenticationManager2.AuthState.AUTHENTICATED)
        {
            sendUnlock();
        }
    }

    private void setAuthenticating()
    {
        phase = Phase.AUTHENTICATING;
        authenticator.startAuthentication(lockContext, false);
    }

    @Override
    protected void finishProcedure(SessionResult result)
    {
        // Stops all three timers before the superclass finishes; the unlock check may be
        // interrupted, while a disconnect already running is allowed to complete.
        cancelAuthCheckTimer();
        if (unlockCheckFuture != null)
        {
            unlockCheckFuture.cancel(true);
        }
        if (disconnectFuture != null)
        {
            disconnectFuture.cancel(false);
        }
        // An unlock that went out without the lock reporting unlocked is recorded on the device
        // with the current time.
        if (!receivedUnlocked && basicUnlockSent)
        {
            lockContext.addNoUnlockHandsfreeConnection(new Date());
        }
        super.finishProcedure(result);
    }

    @Override
    protected boolean canSendInOut()
    {
        // In/out commands are allowed only after the lock has accepted the unlock and before
        // disconnecting starts.
        return phase == Phase.W4_DISCONNECT_REQ;
    }

    @Override
    public void continueProcedure()
    {
        // When the key needs both a code and a lock hash, a token hash command is sent first and
        // the unlock waits for a successful SEND_CODE_CMD acknowledgement in handleResponse;
        // otherwise the unlock goes out at once.
        if (lockContext.getKeyFeatures().isCodeRequired() && lockContext.getKeyFeatures().isLockHashRequired())
        {
            Logger2.logDebug(logTag, "Should ask for token");
            try
            {
                DxTokenHashCmd cmd =
                    new DxTokenHashCmd(0, new byte[16]);
                authenticator.sendCommand(lockContext, cmd);
            }
            catch (NotAuthenticatedException e)
            {
                // Only logged; no unlock is sent, so the procedure ends through the timeout or the
                // authentication callback.
                Logger2.logError(logTag, "NotAuthenticatedException");
            }
        }
        else
        {
            sendUnlock();
        }
    }

    private void sendUnlock()
    {
        try
        {
            // The phase changes before anything is sent, so a link loss from here on is reported
            // as DISCONNECTED rather than FAILURE.
            phase = Phase.UNLOCKING;

            // Restarts the procedure timer with the device unlock time scaled by 1000, as the
            // debug logs in this class state in ms; an unlock time of 8 gives 8000.
            restartTimer(lockContext.getUnlockTime() * 1000);
            Logger2.logDebug(logTag, "sendUnlock!");

            // No check timer is started when a notification already reported the lock unlocked.
            if (!unlocked)
            {
                Logger2.logDebug(logTag, "When locked, starting timer!");
                startUnlockCheckTimer();
                unlockTimerStarted = true;
            }

            ActivationFlags flags = new ActivationFlags();
            flags.setEnabled(lockContext.getInOutSettings().isEnabled());

            // The confirmed flag is set only when the key features are disabled.
            if (!lockContext.getKeyFeatures().isDisabled())
            {
                flags.setConfirmed(false);
            }
            else
            {
                flags.setConfirmed(true);
            }

            int outUnlockRssi = lockContext.getOutUnlockRssiEnabled();
            int outLockRssi = lockContext.getOutLockRssiEnabled();

            // With in/out disabled and the device not kicked out, the in RSSI values replace the
            // out values, so the command then carries the in values twice.
            if (!flags.isEnabled() && !lockContext.isKickedOut())
            {
                outUnlockRssi = lockContext.getInUnlockRssiEnabled();
                outLockRssi = lockContext.getInLockRssiEnabled();
            }

            // The command depends on protocol version: below 3 an UnlockCmd with the remaining
            // timeout, 3 to 9 an UnlockBasicCmd in hands-free mode, and 10 or above an
            // UnlockBasicCmd with the device unlock type. Example: version 9 takes the second
            // branch, version 10 the third.
            if (lockContext.getProtocolVersion() < 3)
            {
                authenticator.sendCommand(
                    lockContext, new UnlockCmd(UnlockMode.HANDSFREE_UNLOCK,
                        getRemainingTimeout(), flags, lockContext.getInOutStatus(),
                        outUnlockRssi, outLockRssi,
                        lockContext.getInUnlockRssiEnabled(),
                        lockContext.getInLockRssiEnabled()));
            }
            else if (lockContext.getProtocolVersion() <= 9)
            {
                authenticator.sendCommand(
                    lockContext, new UnlockBasicCmd(UnlockMode.HANDSFREE_UNLOCK,
                        flags, lockContext.getInOutStatus(),
                        outUnlockRssi, outLockRssi,
                        lockContext.getInUnlockRssiEnabled(),
                        lockContext.getInLockRssiEnabled()));
            }
            else
            {
                // A kicked-out device always reports direction OUT in this branch.
                Direction inOut = (lockContext.isKickedOut()) ? Direction.OUT :
                    lockContext.getInOutStatus();
                authenticator.sendCommand(
                    lockContext, new UnlockBasicCmd(lockContext.getUnlockType(),
                        flags, inOut,
                        outUnlockRssi, outLockRssi,
                        lockContext.getInUnlockRssiEnabled(),
                        lockContext.getInLockRssiEnabled()));
            }
        }
        catch (NotAuthenticatedException e)
        {
            // The phase stays UNLOCKING and the timers already started keep running.
            Logger2.logException(e, logTag, "");
        }
    }

    @Override
    public boolean handleResponse(CmdResponse response)
    {
        // Handled cases return true after the switch; only unlisted response types return whatever
        // the superclass decides.
        switch (response.getResponse())
        {
            // Identification requests are swallowed without reaching the superclass.
            case GET_IDENTIFICATION_CMD:
                break;
            case DISCONNECT_REQ_CMD:
            {
                // The flag is set before the delayed disconnect so that a link loss meanwhile
                // keeps the result instead of becoming DISCONNECTED.
                disconnectRequested = true;
                scheduleDisconnect();
                super.handleResponse(response);
            }
            break;
            case ACK_RSP:
            {
                AckResponse ack = (AckResponse) response;
                if (ack.getRequestType().equals(PacketType.UNLOCK_CMD))
                {
                    // SUCCESS enters the command-ready phase and announces it with the device id;
                    // NOT_AUTHENTICATED fails the procedure; any other status is ignored and the
                    // timers decide.
                    switch (ack.getStatus())
                    {
                        case SUCCESS:
                        {
                            phase = Phase.W4_DISCONNECT_REQ;
                            EventBroadcaster.getInstance().sendAction(
                                "com.dalvora.sweblelocksystem.centrallib.action.ACTION_ENTERED_W4_DISC");
                            BroadcastIntent intent = EventBroadcaster.getInstance().createBroadcast(
                                "com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS");
                            intent.addLong(
                                "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID",
                                lockContext.getDeviceId());
                            EventBroadcaster.getInstance().sendMessage(intent);
                        }
                        break;
                        case NOT_AUTHENTICATED:
                            finishProcedure(SessionResult.FAILURE);
                            break;
                        default:
                            break;
                    }
                }
                else if (ack.getRequestType().equals(PacketType.SEND_CODE_CMD))
                {
                    Logger2.logDebug(logTag, "Got SEND_CODE_CMD ACK: " + ack.getStatus());
                    // Any status other than SUCCESS ends the procedure with FAILURE instead of
                    // unlocking.
                    switch (ack.getStatus())
                    {
                        case SUCCESS:
                        {
                            sendUnlock();
                        }
                        break;
                        default:
                            finishProcedure(SessionResult.FAILURE);
                            break;
                    }
                }
                else
                {
                    super.handleResponse(response);
                }
            }
            break;
            case DET_TYPE_NAME_CMD:
            {
                // Below protocol 8 the response is read as a DetectorNameCmd, from 8 up as a
                // DetectorInfoCmd; a response of the other class fails the cast with
                // ClassCastException.
                if (lockContext.getProtocolVersion() < 8)
                {
                    DetectorNameCmd receivedResponse = (DetectorNameCmd) response;
                    // An empty name keeps the stored device name.
                    if (!receivedResponse.getName().equalsIgnoreCase(""))
                    {
                        lockContext.setDeviceName(receivedResponse.getName());
                    }
                    lockContext.setDoorType(receivedResponse.getDetectorType());
                }
                else
                {
                    DetectorInfoCmd receivedResponse = (DetectorInfoCmd) response;
                    if (!receivedResponse.getName().equalsIgnoreCase(""))
                    {
                        lockContext.setDeviceName(receivedResponse.getName());
                    }

                    lockContext.setDoorType(receivedResponse.getDetectorType());
                    lockContext.setDetectorSide(receivedResponse.getKeyType());
                    lockContext.setKeyFeatures(receivedResponse.getAccessLevel());
                    lockContext.setKeyFeatures(receivedResponse.getAccessLevel());
                    // Simple mode is only switched on here, never off.
                    if (receivedResponse.getAccessLevel().isSimpleMode())
                    {
                        setSimpleMode(true);
                    }
                }
                // The detector is saved and the update announced before authentication is
                // requested.
                DatabaseHelper.getInstance().updateDetector(lockContext);
                EventBroadcaster.getInstance().sendAction(
                    "com.dalvora.sweblelocksystem.centrallib.action.DETECTOR_NAME_TYPE_UPDATED");
                requestAuthentication();
            }
            break;
            case UNLOCK_RSP:
            {
                // Enters the same command-ready phase as a successful unlock acknowledgement.
                phase = Phase.W4_DISCONNECT_REQ;
                EventBroadcaster.getInstance().sendAction(
                    "com.dalvora.sweblelocksystem.centrallib.action.ACTION_ENTERED_W4_DISC");
                BroadcastIntent intent = EventBroadcaster.getInstance().createBroadcast(
                    "com.dalvora.sweblelocksystem.centrallib.action.ACTION_PROCEDURE_READY_CMDS");
                intent.addLong(
                    "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID",
                    lockContext.getDeviceId());
                EventBroadcaster.getInstance().sendMessage(intent);

                Logger2.logDebug(logTag, "Received UNLOCK_RSP for AOM, running blockHandsfreeUnlocking");
                // Protocol 17 and above read an UnlockResultRsp, whose non-success state also
                // clears the key's verified flag and disables background mode.
                if (lockContext.getProtocolVersion() < 17)
                {
                    UnlockRsp rsp = (UnlockRsp) response;
                    lockContext.setGuiLockingTimeout((int) rsp.getToken());
                }
                else if (lockContext.getProtocolVersion() >= 17)
                {
                    UnlockResultRsp rsp = (UnlockResultRsp) response;
                    lockContext.setGuiLockingTimeout((int) rsp.getSerial());
                    if (rsp.getState() != ResponseCode.SUCCESS)
                    {
                        Logger2.logDebug(logTag, "Received UNLOCK_RSP errorCode: " + rsp.getState());

                        lockContext.getKeyFeatures().setVerified(false);
                        lockContext.setBackgroundModeEnabled(false);
                    }

                }
                // This flag is what onTimeout, finishProcedure and isUnlockSentAndCheckOver read
                // as "unlock went out".
                basicUnlockSent = true;
                // The unlock clears the kicked-out state, which sendUnlock uses for its RSSI
                // choice and direction.
                lockContext.setKickedOut(false);
                lockContext.onDateEvent(new Date(), 1200000);
                EventBroadcaster.getInstance().sendAction(
                    "com.dalvora.sweblelocksystem.centrallib.action.HANDSFREE_UNLOCK_SENT");
                super.handleResponse(response);
            }
            break;
            case NOTIFICATIONS_UPDATE_CMD:
            {
                NotificationsUpdateCmd cmd = (NotificationsUpdateCmd) response;
                /* Doc on notifications doorPosition field: This specific service will
                check if the door position update contains "open". If this update
                contains "open" it will set a flag and restart the timeout timer. */
                if (cmd.getNotifications().getDoorPosition() == DoorPosition.OPEN)
                {
                    // Only the first door OPEN extends the timer, by the full unlock time, so
                    // repeated OPEN updates cannot keep the session alive indefinitely.
                    if (!doorOpenRestarted)
                    {
                        Logger2.logDebug(
                            logTag, "Recevied DOOR OPEN without having restarted timer, "
                                + "restarting now with " + lockContext.getUnlockTime() * 1000
                                + " ms");
                        restartTimer(lockContext.getUnlockTime() * 1000);
                        doorOpenRestarted = true;
                    }
                    else
                    {
                        Logger2.logDebug(logTag, "Recevied DOOR OPEN but has already restarted"
                            + " timer!");
                    }
                }
                Logger2.logDebug(logTag, "NOTIFICATIONS_UPDATE_CMD with unlockStatus " +
                    cmd.getNotifications().getUnlockStatus());

                // Either unlocked status stops the unlock check so unlockCheckTask will not
                // broadcast a locked door.
                if (cmd.getNotifications().getUnlockStatus() == LockStatus.UNLOCKED_SECURITY_LOCKED
                    || cmd.getNotifications().getUnlockStatus() == LockStatus.UNLOCKED)
                {
                    unlocked = true;
                    if (cmd.getNotifications().getUnlockStatus() == LockStatus.UNLOCKED_SECURITY_LOCKED)
                    {
                        securityLocked = true;
                    }
                    else
                    {
                        securityLocked = false;
                    }

                    cancelUnlockCheckTimer();
                }

                // Both flags come from the superclass; together they mark a door that was opened
                // and then closed.
                boolean openAfterClose = doorOpened && openedThenClosed;

                if (unlocked && !securityLocked && !openAfterClose)
                {
                    if (cmd.getNotifications().getUnlockStatus() == LockStatus.SECURITY_LOCKED)
                    {
                    }
                }

                // A locked report is broadcast only when the unlock was sent, the check period has
                // elapsed, and the door was not opened and closed. Example: LOCKED arriving 2000
                // ms after sendUnlock with the check pending sends nothing here; the check task
                // then broadcasts at 5000 ms if still not unlocked.
                if (cmd.getNotifications().getUnlockStatus() == LockStatus.LOCKED
                    || cmd.getNotifications().getUnlockStatus() == LockStatus.SECURITY_LOCKED)
                {
                    unlocked = false;
                    if (isUnlockSentAndCheckOver())
                    {
                        if (openAfterClose)
                        {
                            Logger2.logDebug(
                                logTag, "Received LOCKED after doing OPEN CLOSE, "
                                    + "will not broadcast locked"
                                    + " (which could result in KO");
                        }
                        else
                        {
                            Logger2.logDebug(logTag, "Received LOCKED in NOTIF UPDATE CMD, "
                                + "BROADCAST LOCKED AFTER TO");
                            broadcastDoorLocked();
                        }
                    }
                }
                super.handleResponse(response);
            }
            break;
            case SET_ENABLED_NOTIFICATIONS_MASK_RSP:
            {
                SetEnabledNotificationsMaskResponse rsp =
                    (SetEnabledNotificationsMaskResponse) response;
                if (rsp.getNotificationsMask().getDoorPosition() != DoorPosition.OPEN
                    && rsp.getNotificationsMask().getUnlockStatus() == LockStatus.UNLOCKED)
                {
                }
                // Updates the unlocked flag like a notification, but leaves securityLocked and the
                // unlock check timer untouched.
                if (rsp.getNotificationsMask().getUnlockStatus() == LockStatus.UNLOCKED_SECURITY_LOCKED
                    || rsp.getNotificationsMask().getUnlockStatus() == LockStatus.UNLOCKED)
                {
                    unlocked = true;
                }

                if (rsp.getNotificationsMask().getUnlockStatus() == LockStatus.LOCKED
                    || rsp.getNotificationsMask().getUnlockStatus() == LockStatus.SECURITY_LOCKED)
                {
                    unlocked = false;
                }

                if (rsp.getNotificationsMask().getUnlockStatus() == LockStatus.UNLOCKED
                    && rsp.getNotificationsMask().getDoorPosition() == DoorPosition.OPEN)
                {
                    Logger2.logDebug(logTag, "TEST4567 HANDSFREE door unlocked and open, set flag "
                        + "to true");
                    lockContext.setDoorUnlockedAndOpen(true);
                }

                final BroadcastIntent intent =
                    EventBroadcaster.getInstance().createBroadcast(
                        "com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY");

                // The level is a signed byte, so zero or a value read as negative sends no battery
                // broadcast and skips both threshold checks.
                byte status = rsp.getNotificationsMask().getBatteryLevel();
                if (status > 0)
                {
                    intent.addInt("com.dalvora.sweblelocksystem.status_battery_extra_level",
                        LockUtils2.batteryPercent(status));
                    intent.addLong(
                        "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID",
                        lockContext.getDeviceId());
                    EventBroadcaster.getInstance().sendMessage(intent);
                    // The stop threshold is tested first, so a level at or below both thresholds
                    // stops the session with STOPPED_LOW_BATTERY and raises no warning.
                    if (rsp.getNotificationsMask().getBatteryLevel()
                        <= lockContext.getUnlockRssiCode(false))
                    {
                        stop(SessionResult.STOPPED_LOW_BATTERY);
                    }
                    else if (rsp.getNotificationsMask().getBatteryLevel()
                        <= lockContext.getLockingRssiCode())
                    {
                        lockContext.setLowBatteryWarning(true);
                        final BroadcastIntent lowIntent =
                            EventBroadcaster.getInstance().createBroadcast(
                                "com.dalvora.sweblelocksystem.centrallib.action.ACTION_STATUS_BATTERY_WARNING");
                        lowIntent.addLong(
                            "com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID",
                            lockContext.getDeviceId());
                        EventBroadcaster.getInstance().sendMessage(lowIntent);
                    }
                }
                super.handleResponse(response);
            }
            break;
            default:
            {
                return super.handleResponse(response);
            }
        }
        return true;
    }

    private void startAuthCheckTimer()
    {
        Logger2.logDebug(logTag, "startCheckAuthStateTimer");
        // Each call replaces the stored future, so cancelAuthCheckTimer can only cancel the latest
        // one.
        authCheckFuture =
            authCheckExecutor.schedule(authCheckTask, 5000,
                TimeUnit.MILLISECONDS);
    }

    private void disconnect()
    {
        // DISCONNECTING is set first so a NOT_AUTHENTICATED callback keeps the result; the auth
        // check is started before disconnecting so the procedure still finishes if that callback
        // never arrives.
        phase = Phase.DISCONNECTING;
        startAuthCheckTimer();
        authenticator.disconnect(lockContext, result);
    }

    private void scheduleDisconnect()
    {
        // A later request replaces the stored future without cancelling one already scheduled.
        disconnectFuture = disconnectExecutor.schedule(disconnectTask, 3000,
            TimeUnit.MILLISECONDS);
    }

    private void startUnlockCheckTimer()
    {
        unlockCheckFuture =
            unlockCheckExecutor.schedule(unlockCheckTask, 5000,
                TimeUnit.MILLISECONDS);
    }

    /* True when the unlock was sent and the unlock check timer is not pending. */
    public boolean isUnlockSentAndCheckOver()
    {
        // && binds tighter than ||, so this is true when the unlock went out and either no check
        // was ever scheduled or its 5000 ms have passed with unlockTimerStarted set. Cancelling
        // does not change getDelay, so a check cancelled by an UNLOCKED notification still counts
        // as pending until its original time is up.
        if (basicUnlockSent)
        {
            if (unlockCheckFuture == null
                || unlockCheckFuture.getDelay(TimeUnit.MILLISECONDS) <= 0
                && unlockTimerStarted)
            {
                return true;
            }
        }

        return false;
    }

    private void cancelAuthCheckTimer()
    {
        if (authCheckFuture != null)
        {
            Logger2.logDebug(logTag, "abortCheckAuthStateTimer");
            // Passing true may interrupt the task while it runs; the field keeps the cancelled
            // future.
            authCheckFuture.cancel(true);
        }
    }

    private void cancelUnlockCheckTimer()
    {
        if (unlockCheckFuture != null)
        {
            Logger2.logDebug(logTag, "abortUnlockCheckTimer");
            unlockCheckFuture.cancel(true);
        }
    }

    private void broadcastDoorLocked()
    {
        // Shared by the unlock check task and locked notifications after the check period.
        EventBroadcaster instance = EventBroadcaster.getInstance();
        BroadcastIntent intent = instance.createBroadcast(
            "com.dalvora.sweblelocksystem.centrallib.action.DOOR_LOCKED_AFTER_INITIAL_TO");
        intent.addLong("com.dalvora.sweblelocksystem.centrallib.extra.EXTRA_DEVICE_ID",
            lockContext.getDeviceId());
        instance.sendMessage(intent);
    }

    @Override
    protected void onTimeout()
    {
        // Only sets the result; finishAfterTimeout decides whether the session actually ends.
        Logger2.logDebug(logTag, "Procedure timeout with hasReceivedUnlocked: " +
            receivedUnlocked);
        // Once an unlock was sent or confirmed the session counts as stopped, STOPPED_NO_INTERNET
        // only when internetAvailable is false; otherwise it is a plain TIMEOUT.
        if (receivedUnlocked || basicUnlockSent)
        {
            result = internetAvailable ? SessionResult.STOPPED :
                SessionResult.STOPPED_NO_INTERNET;
        }
        else
        {
            result = SessionResult.TIMEOUT;
        }
    }

    @Override
    public void finishAfterTimeout()
    {
        // An unlocked lock whose door never opened gets one more unlock-time period. Example:
        // first expiry restarts the timer and returns; on the second expiry timerRestartedOnce is
        // true, so a confirmed unlock with the door still unopened becomes SUCCESS before
        // disconnecting.
        if (unlocked && !timerRestartedOnce && !doorOpened)
        {
            Logger2.logDebug(logTag, "Will restart procedureTimer this one time with " +
                lockContext.getUnlockTime() * 1000 + " ms b/c ended " +
                " in unlocked state without opened door. After this time, the procedure " +
                "will end!");
            timerRestartedOnce = true;
            restartTimer(lockContext.getUnlockTime() * 1000);
            return;
        }
        else if (receivedUnlocked && !doorOpened)
        {
            result = SessionResult.SUCCESS;
        }
        disconnect();
    }

    @Override
    public void stop(SessionResult stopResult)
    {
        // The superclass stop runs first, then timers are cancelled and stopResult overrides any
        // result set earlier.
        super.stop(stopResult);
        // A local copy, because the field can be replaced from another thread.
        final ScheduledFuture<?> future = unlockCheckFuture;
        if (future != null)
        {
            future.cancel(true);
        }
        if (disconnectFuture != null)
        {
            disconnectFuture.cancel(false);
        }
        result = stopResult;
        // Disconnects immediately, skipping the 3000 ms delay, and starts the auth check polling
        // through disconnect.
        disconnect();
    }
}
