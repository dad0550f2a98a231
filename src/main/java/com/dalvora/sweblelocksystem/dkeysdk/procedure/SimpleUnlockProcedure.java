/*
 * Runs a minimal unlock session: start authenticates or, if already authenticated, sends an
 * AUTO_UNLOCK command in one of two variants picked by protocol version. handleResponse moves to
 * W4_DISCONNECT_REQ on an unlock ack or UNLOCK_RSP. Any detector disconnect request is answered at
 * once, with no delay and no password or token step. A loss of authentication finishes with the
 * stored result while disconnecting and with FAILURE otherwise.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.UnlockMode;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.UnlockBasicCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.UnlockCmd;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;

public class SimpleUnlockProcedure extends Procedure {

    private final static String TAG = "c";

    private SimpleUnlockState state = SimpleUnlockState.AUTHENTICATING;

    private enum SimpleUnlockState {
        AUTHENTICATING,
        UNLOCKING,
        W4_DISCONNECT_REQ,
        DISCONNECTING,
    }

    public SimpleUnlockProcedure(AuthenticationManager2 authenticationManager, SweDevice detector) {
        // Passes TAG, the manager, the detector and 500000 to the base constructor.
        super(TAG, authenticationManager, detector, 500000);
    }

    /**
     * The context's in/out settings are passed as they are. Every protocol version sends
     * AUTO_UNLOCK.
     */
    private void sendUnlock() {
        try {
            state = SimpleUnlockState.UNLOCKING;

            // The unlock command variant depends on the detector's protocol version
            if (lockContext.getProtocolVersion() < 3) {
                // Versions below 3 use UnlockCmd with the remaining timeout; version 3 and above
                // use UnlockBasicCmd.
                authenticator.sendCommand(lockContext, new UnlockCmd(UnlockMode.AUTO_UNLOCK,
                        getRemainingTimeout(), lockContext.getInOutSettings(),
                        lockContext.getInOutStatus(),
                        lockContext.getUnlockTimeout(),
                        lockContext.getOutLockRssiDisabled(),
                        lockContext.getInUnlockRssiDisabled(),
                        lockContext.getInLockRssiDisabled()));
            } else {
                authenticator.sendCommand(lockContext, new UnlockBasicCmd(UnlockMode.AUTO_UNLOCK,
                        lockContext.getInOutSettings(),
                        lockContext.getInOutStatus(),
                        lockContext.getUnlockTimeout(),
                        lockContext.getOutLockRssiDisabled(),
                        lockContext.getInUnlockRssiDisabled(),
                        lockContext.getInLockRssiDisabled()));
            }
        } catch (NotAuthenticatedException e) {
            // Only logged. The state stays UNLOCKING.
            Logger2.logException(e, TAG, "");
        }
    }

    private void restartAuthentication() {
        state = SimpleUnlockState.AUTHENTICATING;
        authenticator.startAuthentication(lockContext, true);
    }

    /**
     * The state is set first, so the resulting NOT_AUTHENTICATED callback reports the stored
     * result.
     */
    private void requestDisconnect() {
        state = SimpleUnlockState.DISCONNECTING;
        authenticator.disconnect(lockContext, result);
    }

    @Override
    public void onAuthentication(AuthenticationManager2.AuthState authState) {
        switch (authState) {
            case NOT_AUTHENTICATED:
                if (state == SimpleUnlockState.DISCONNECTING) {
                    // Check if we have already decided the result (ie on timer stop or stop command)
                    finishProcedure(result);
                } else {
                    // Losing authentication in any state other than DISCONNECTING counts as
                    // failure.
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
        // For any other AuthState value, nothing is sent.
        if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.NOT_AUTHENTICATED) {
            restartAuthentication();
        } else if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.AUTHENTICATED) {
            sendUnlock();
        }
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onFinish() {
        // Goes through stop, so the session disconnects with STOPPED.
        stop(SessionResult.STOPPED);
    }

    @Override
    protected boolean canSendInOut() {
        return state == SimpleUnlockState.W4_DISCONNECT_REQ;
    }

    @Override
    public void continueProcedure() {
        // Every continuation resends the unlock, without password or token checks.
        sendUnlock();
    }

    @Override
    public void finishAfterTimeout() {
        // Timing out after an unlock with the door still closed reports success; otherwise the
        // stored result stands.
        if (receivedUnlocked && !doorOpened) {
            // We want to indicate successful unlock
            result = SessionResult.SUCCESS;
        }
        requestDisconnect();
    }

    @Override
    public boolean handleResponse(CmdResponse response) {
        switch (response.getResponse()) {
            case DISCONNECT_REQ_CMD:
                // Disconnects immediately for any reason, and the request is not passed to the
                // base class.
                requestDisconnect();
                break;

            case ACK_RSP:
                AckResponse ackResponse = (AckResponse) response;
                // Only unlock acks are handled. Any other ack returns false without reaching the
                // base class.
                if (ackResponse.getRequestType().equals(PacketType.UNLOCK_CMD)) {
                    switch (ackResponse.getStatus()) {
                        case SUCCESS:
                            state = SimpleUnlockState.W4_DISCONNECT_REQ;
                            break;

                        case NOT_AUTHENTICATED:
                            finishProcedure(SessionResult.FAILURE);
                            break;

                        default:
                            break;
                    }
                } else {
                    return false;
                }
                break;

            case DET_TYPE_NAME_CMD:
                // Same split at version 8 as in the auto procedure, but no key features or simple
                // mode are stored and nothing is broadcast.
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
                }

                DatabaseHelper.getInstance().updateDetector(lockContext);
                requestAuthentication();
                break;

            case UNLOCK_RSP:
                // Enters the in/out window without broadcasting, then lets the base class process
                // the response.
                state = SimpleUnlockState.W4_DISCONNECT_REQ;
                super.handleResponse(response);
                break;

            default:
                if (!super.handleResponse(response)) {
                    return false;
                }
                break;
        }
        return true;
    }

    @Override
    public void stop(SessionResult result) {
        super.stop(result);
        // The stored result is always STOPPED, whatever the argument. For example, stop(FAILURE)
        // still disconnects and finishes with STOPPED.
        this.result = SessionResult.STOPPED;

        requestDisconnect();
    }
}
