/*
 * Runs a calibration session with a lock device. If the device is already authenticated, `start`
 * sends an RSSI setting command right away. Otherwise it starts authentication, and the setting
 * command is sent once the detector name and type have arrived and been saved. A successful
 * settings acknowledgement extends the session timer and broadcasts that calibration is ready;
 * each RSSI sample set is then broadcast as a comma-separated string. The `state` field tracks the
 * phase, so that the `NOT_AUTHENTICATED` callback that follows a disconnect ends the procedure
 * with the stored `result` or with `FAILURE`. Stops and timeouts all go through `disconnect`.
 */
package com.dalvora.sweblelocksystem.dkeysdk.procedure;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager2;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.NotAuthenticatedException;
import com.dalvora.sweblelocksystem.dkeysdk.database.BroadcastIntent;
import com.dalvora.sweblelocksystem.dkeysdk.database.DatabaseHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorNameCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.RssiSettingCmd;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.GetRssiResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CalibrationProcedure extends Procedure {
    private static final String TAG = "d";
    /**
     * Starts in `AUTHENTICATING`; losing authentication while still in this state ends the
     * procedure with `FAILURE`.
     */
    private CalibrationState state = CalibrationState.AUTHENTICATING;
    private boolean reconnecting = false;
    /**
     * Runs on the scheduler's thread, not on the thread that handled the response.
     */
    final Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            disconnect();
        }
    };

    private enum CalibrationState {
        AUTHENTICATING,
        CALIBRATING,
        CALIBRATING_DISCONNECTED,
        DISCONNECTING
    }

    /**
     * Static, so every calibration procedure shares this single worker thread and their delayed
     * disconnects run one after another.
     */
    private static final ScheduledExecutorService scheduler3 = Executors.newScheduledThreadPool(1);

    public CalibrationProcedure(AuthenticationManager2 auth, SweDevice ctx) {
        super(TAG, auth, ctx, 20000);
    }

    @Override
    protected boolean canSendInOut() {
        return false;
    }

    /**
     * `CALIBRATING` is set before sending, so a later `NOT_AUTHENTICATED` finishes with the stored
     * result instead of `FAILURE`; if sending throws, the exception is only logged and the state
     * stays `CALIBRATING`.
     */
    private void startCalibration() {

        try {
            state = CalibrationState.CALIBRATING;

            authenticator.sendCommand(lockContext, new RssiSettingCmd(true));


        } catch (NotAuthenticatedException e) {
            Logger2.logException(e, TAG, "");
        }
    }

    private void restartAuthentication() {
        state = CalibrationState.AUTHENTICATING;
        authenticator.startAuthentication(lockContext, false);
    }

    /**
     * `DISCONNECTING` is recorded first so that the `NOT_AUTHENTICATED` callback produced by the
     * disconnect finishes with the stored result.
     */
    private void disconnect() {
        state = CalibrationState.DISCONNECTING;
        authenticator.disconnect(lockContext, result);
    }

    @Override
    public void onAuthentication(AuthenticationManager2.AuthState auth) {
        //do nothing. we should start listening for events after we receive deviceName and detectType.
        switch (auth) {
            case AUTHENTICATED:
                break;
            case NOT_AUTHENTICATED:
                // While `reconnecting` is set, the first `NOT_AUTHENTICATED` only moves the state
                // to `CALIBRATING_DISCONNECTED`; a later `stop` then finishes directly instead of
                // disconnecting again.
                if (reconnecting) {
                    reconnecting = false;
                    state = CalibrationState.CALIBRATING_DISCONNECTED;
                } else if (state == CalibrationState.DISCONNECTING) {
                    finishProcedure(result);
                } else if (state == CalibrationState.CALIBRATING) {
                    finishProcedure(result);
                } else {
                    // Reached from `AUTHENTICATING`, or from `CALIBRATING_DISCONNECTED` when not
                    // reconnecting.
                    finishProcedure(SessionResult.FAILURE);
                }
                break;
        }
    }

    @Override
    public void start(Listener listener) {
        super.start(listener);
        // If the authentication state is neither of these two values, nothing is sent here.
        if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.NOT_AUTHENTICATED) {
            restartAuthentication();
        } else if (authenticator.getAuthentication(lockContext) == AuthenticationManager2.AuthState.AUTHENTICATED) {
            startCalibration();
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
    protected void onTimeout() {
        // Only records `STOPPED`; the disconnect happens in `finishAfterTimeout`, which overwrites
        // this with `TIMEOUT`.
        result = SessionResult.STOPPED;
    }

    @Override
    public void finishAfterTimeout() {
        result = SessionResult.TIMEOUT;
        disconnect();
    }

    @Override
    public void continueProcedure() {
        //Nothing to do
    }

    private void scheduleDisconnect() {
        scheduler3.schedule(disconnectTask, 3000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void stop(SessionResult result) {
        super.stop(result);
        // Stored after `super.stop`, so `disconnect` and `finishProcedure` both see the caller's
        // result.
        this.result = result;
        // In `CALIBRATING_DISCONNECTED` the link is already down, so the procedure finishes
        // without a disconnect.
        if (state != CalibrationState.CALIBRATING_DISCONNECTED)
            disconnect();
        else {
            finishProcedure(result);
        }
    }

    @Override
    public boolean handleResponse(CmdResponse response) {

        switch (response.getResponse()) {
            // Consumed here: the switch falls out to return `true` without consulting the base
            // class.
            case GET_IDENTIFICATION_CMD:
                break;
            case DISCONNECT_REQ_CMD:
                // The disconnect runs 3000 ms later on the shared scheduler, while the base class
                // handles the request now.
                scheduleDisconnect();
                super.handleResponse(response);
                break;
            case GET_RSSI_RSP:
                onRssiReceived((GetRssiResponse) response);
                break;
            case DET_TYPE_NAME_CMD:
                // Below protocol 8 the packet is a `DetectorNameCmd`; from 8 on it is a
                // `DetectorInfoCmd`, which also carries the access level and key type. An empty
                // name keeps the stored device name.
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
                    lockContext.setKeyFeatures(cmd.getAccessLevel());
                    lockContext.setDoorType(cmd.getDetectorType());
                    lockContext.setDetectorSide(cmd.getKeyType());
                }
                Logger2.logDebug(TAG, "CALIB DEVICE: " + lockContext);
                DatabaseHelper.getInstance().updateDetector(lockContext);
                // SweDevice data is persisted first, then the RSSI setting command is sent.
                startCalibration();
                break;
            case ACK_RSP:

                final AckResponse ack = (AckResponse) response;

                // Only settings acknowledgements are handled here; other acks go to the base
                // class, and the case still returns `true` whatever the base returns.
                if (ack.getRequestType().equals(PacketType.UPDATE_DETECTOR_SETTING_CMD)) {
                    switch (ack.getStatus()) {
                        case SUCCESS:
                            if (authenticator.getAuthentication(lockContext) ==
                                    AuthenticationManager2.AuthState.AUTHENTICATED) {
                                // 3 × 60000 = 180000, giving three minutes for calibration, and
                                // only while still authenticated.
                                lockContext.getProcedure().restartTimer(3 * 60000);
                                EventBroadcaster.getInstance().sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_PROCEDURE_READY");
                            }
                            break;
                        default:
                            //Don't do anything.
                            break;
                    }
                    return true;
                } else {
                    super.handleResponse(response);
                }

                break;
            case SET_ENABLED_NOTIFICATIONS_MASK_RSP:
                super.handleResponse(response);
                break;
            default:
                // Unhandled packet types report exactly what the base class returned.
                if (super.handleResponse(response))
                    return true;
                else
                    return false;
        }
        return true;
    }

    /**
     * Builds the string without a trailing comma: {-60, -72, -55} gives "-60,-72,-55", and an
     * empty array gives "".
     */
    private void onRssiReceived(GetRssiResponse rssiResponse) {
        Logger2.logDebug(TAG, "Received rssi values: ");
        int[] values = rssiResponse.getRssiValues();
        String valuesString = "";
        for (int index = 0; index < values.length; index++) {
            int i = values[index];
            Logger2.logDebug(TAG, "" + i);
            if (index == values.length - 1) {
                valuesString += i;
            } else {
                valuesString += i + ",";
            }
        }
        EventBroadcaster broadcaster = EventBroadcaster.getInstance();
        BroadcastIntent intent =
                broadcaster.createBroadcast("com.dalvora.sweblelocksystem.centrallib.action.ACTION_CALIBRATION_RECEIVED_DRSSI");
        intent.addString("com.dalvora.sweblelocksystem.centrallib.extra.DRSSI_VALUES_STRING", valuesString);
        broadcaster.sendMessage(intent);
    }
}
