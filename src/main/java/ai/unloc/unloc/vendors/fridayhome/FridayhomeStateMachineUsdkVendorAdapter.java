/*
 * Builds the per-key state machine and maps advertisement data and key data to device identifiers.
 * createStateMachine wires one shared DeviceSession into a fixed chain of states. The chain
 * detects the lock, connects, awaits vendor key data, and exchanges a challenge with the lock and
 * the backend. It then waits for the operate request, sends the backend's key data to the lock,
 * relays the lock's answer to the backend, and disconnects. Connect failures retry the connect,
 * later failures disconnect and reconnect, and a cancel after connecting always disconnects before
 * the done state.
 */
package ai.unloc.unloc.vendors.fridayhome;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.StateMachine;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.statemachine.StateMachineUsdkVendorAdapter;
import ai.unloc.unloc.statemachine.common.StateMachineBleDisconnectState;
import ai.unloc.unloc.statemachine.common.StateMachineRetryState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitBleDetectState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitOperateState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitVendorKeyDataState;
import ai.unloc.unloc.statemachine.special.StateMachineDoneState;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkKeyParser;

import android.os.Looper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

public class FridayhomeStateMachineUsdkVendorAdapter extends StateMachineUsdkVendorAdapter {
    private static final String TAG = "FridayhomeUsdk";

    private final Looper looper;
    private final Ble ble;
    /**
     * Passed to every message state and to the StateMachine; dataVerbose reaches only
     * BleConnectState, for the byte receiver.
     */
    private Boolean debugVerbose = true;
    private Boolean dataVerbose = false;

    public FridayhomeStateMachineUsdkVendorAdapter(Looper looper, Ble ble) {
        super("FridayHome", looper, ble);
        this.looper = looper;
        this.ble = ble;
    }

    @Override
    protected StateMachine createStateMachine(UsdkKey usdkKey, Runnable onSuccessCallback, StateMachineDoneState doneState) {
        // One session per state machine; all the states below read and write this instance.
        final DeviceSession session = new DeviceSession();

        final StateMachineState awaitBleDetectState = new StateMachineAwaitBleDetectState();
        final StateMachineState bleConnectState = new BleConnectState(session, this.ble, this.looper, dataVerbose);
        final StateMachineState awaitVendorKeyDataState = new StateMachineAwaitVendorKeyDataState();
        final StateMachineState awaitOperateState = new StateMachineAwaitOperateState();
        final StateMachineState firstMesssageBleDataState = new FirstMesssageBleDataState(session, this.ble, debugVerbose);
        final StateMachineState firstMesssageBackendKeyArgumentState = new FirstMesssageBackendKeyArgumentState(session, debugVerbose);
        final StateMachineState secondMesssageBleDataState = new SecondMesssageBleDataState(session, this.ble, debugVerbose);
        final StateMachineState secondMesssageBackendKeyArgumentState = new SecondMesssageBackendKeyArgumentState(session, onSuccessCallback, debugVerbose);

        final StateMachineState bleDisconnectState = new StateMachineBleDisconnectState("bleDisconnectState", this.ble);
        // Handles failures of the connect itself, looping straight back to bleConnectState because
        // there is no link to tear down.
        final StateMachineRetryState retryBleConnectState = new StateMachineRetryState("recoverFromBleConnectErrorState", 3, 100, null);
        // Handles failures after connecting. Its retry path disconnects first and then reconnects,
        // so the handshake restarts on a fresh link with a fresh byte receiver.
        final StateMachineRetryState retryMainActionsState = new StateMachineRetryState("errorAndCleanOrRecoverFromBleConnectedState", 3, 100, null);
        // Kept separate from bleDisconnectState because its success leads back to bleConnectState
        // instead of to doneState.
        final StateMachineState bleDisconnectTryAgainState = new StateMachineBleDisconnectState("bleDisconnectAndTryAgainState", this.ble);


        awaitBleDetectState.connectSucceedState(bleConnectState);
        // No link exists yet, so a detection failure or cancel skips disconnecting.
        awaitBleDetectState.connectFailState(doneState);
        awaitBleDetectState.connectCancelState(doneState);

        // normal flow
        bleConnectState.connectSucceedState(awaitVendorKeyDataState);
        bleConnectState.connectFailState(retryBleConnectState);
        bleConnectState.connectCancelState(bleDisconnectState);

        awaitVendorKeyDataState.connectSucceedState(firstMesssageBleDataState);
        // Missing vendor key data is not retried; the run disconnects and ends.
        awaitVendorKeyDataState.connectFailState(bleDisconnectState);
        awaitVendorKeyDataState.connectCancelState(bleDisconnectState);

        firstMesssageBleDataState.connectSucceedState(firstMesssageBackendKeyArgumentState);
        firstMesssageBleDataState.connectFailState(retryMainActionsState);
        firstMesssageBleDataState.connectCancelState(bleDisconnectState);

        firstMesssageBackendKeyArgumentState.connectSucceedState(awaitOperateState);
        firstMesssageBackendKeyArgumentState.connectFailState(retryMainActionsState);
        firstMesssageBackendKeyArgumentState.connectCancelState(bleDisconnectState);

        awaitOperateState.connectSucceedState(secondMesssageBleDataState);
        awaitOperateState.connectFailState(bleDisconnectState);
        awaitOperateState.connectCancelState(bleDisconnectState);

        secondMesssageBleDataState.connectSucceedState(secondMesssageBackendKeyArgumentState);
        secondMesssageBleDataState.connectFailState(retryMainActionsState);
        secondMesssageBleDataState.connectCancelState(bleDisconnectState);

        // After the lock's result is reported, the run disconnects; the success callback has
        // already run inside that state.
        secondMesssageBackendKeyArgumentState.connectSucceedState(bleDisconnectState);
        secondMesssageBackendKeyArgumentState.connectFailState(retryMainActionsState);
        secondMesssageBackendKeyArgumentState.connectCancelState(bleDisconnectState);

        // wrap up the normal flow by disconnecting BLE and ending after that

        bleDisconnectState.connectSucceedState(doneState);
        bleDisconnectState.connectFailState(doneState);
        bleDisconnectState.connectCancelState(doneState);

        // failure mode to recover from ble failing or dropping out during the main ble/backend handshake dance

        retryBleConnectState.connectRetryState(bleConnectState);
        retryBleConnectState.connectFailState(doneState);
        retryBleConnectState.connectCancelState(doneState);

        // A retry reconnects through bleConnectState, so awaitVendorKeyDataState and both message
        // exchanges run again. When retries fail or are cancelled, the run still disconnects.
        retryMainActionsState.connectRetryState(bleDisconnectTryAgainState);
        retryMainActionsState.connectFailState(bleDisconnectState);
        retryMainActionsState.connectCancelState(bleDisconnectState);

        bleDisconnectTryAgainState.connectSucceedState(bleConnectState);
        bleDisconnectTryAgainState.connectFailState(doneState);
        bleDisconnectTryAgainState.connectCancelState(doneState);


        // initial progress of each state of the state machine

        bleConnectState.setProgress(1);

        firstMesssageBleDataState.setProgress(8);
        firstMesssageBackendKeyArgumentState.setProgress(9);

        secondMesssageBleDataState.setProgress(10);
        secondMesssageBackendKeyArgumentState.setProgress(11);

        doneState.setProgress(12);

        // awaitBleDetectState is the initial state; the list holds every other state, and
        // doneState is passed separately.
        return new StateMachine("fridayhome", usdkKey.id, debugVerbose, this.looper, awaitBleDetectState, Arrays.asList(
                bleConnectState,
                awaitVendorKeyDataState,
                firstMesssageBleDataState,
                firstMesssageBackendKeyArgumentState,
                awaitOperateState,
                secondMesssageBleDataState,
                secondMesssageBackendKeyArgumentState,
                bleDisconnectState,
                retryBleConnectState,
                retryMainActionsState,
                bleDisconnectTryAgainState
        ), doneState);
    }

    @Override
    protected String parseVendorDeviceId(String deviceName, Map<Integer, byte[]> manufacturerData) {
        // Manufacturer-data key 1050 with at least 4 bytes is preferred; otherwise key 2531 with
        // at least 8 bytes is used. Only the leading 4 or 8 bytes become the id, as uppercase hex
        // after the vendor prefix. For example, {0x0A, 0xFF, 0x01, 0x20, 0x99} under 1050 gives
        // "0AFF0120". If neither entry is long enough, the result is null.
        byte[] unoId = manufacturerData.get(1050);

        if (unoId != null && unoId.length >= 4) {
            ByteBuffer b = ByteBuffer.allocate(unoId.length).put(unoId);
            ((Buffer) b).position(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                // Reads the backing array directly, so the rewind above has no effect on which
                // bytes are read.
                byte byteAtIndex = b.array()[i];
                // %X on a byte prints its unsigned value, so -1 becomes "FF".
                sb.append(String.format("%02X", byteAtIndex));
            }

            return "fridayhome:" + sb.toString();
        } else {
            byte[] id = manufacturerData.get(2531);
            if (id != null && id.length >= 8) {
                ByteBuffer b = ByteBuffer.allocate(id.length).put(id);
                ((Buffer) b).position(0);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    byte byteAtIndex = b.array()[i];
                    sb.append(String.format("%02X", byteAtIndex));
                }

                return "fridayhome:" + sb.toString();
            }
        }

        return null;
    }

    @Override
    protected String getPreoperateKey(UsdkKey usdkKey) {
        // Returns an id in the same prefix form from the key's "manufacturerId"; returns null when
        // the vendor data or that entry is missing.
        Map  m = UsdkKeyParser.parseVendorKeyData(usdkKey);
        if (m == null) {
            return null;
        }
        if (m.containsKey("manufacturerId") && m.get("manufacturerId") != null) {
            Object id = m.get("manufacturerId");
            try {
                return "fridayhome:" + id.toString();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected Double extractBattery(UsdkKey usdkKey, Map<Integer, byte[]> manufacturerData) {
        // No battery level is read from advertisements.
        return null;
    }

    @Override
    protected boolean shouldReportDeviceId() {
        return false;
    }

    @Override
    protected boolean supportsDetect() {
        return true;
    }

    @Override
    protected boolean supportsLock() {
        return true;
    }

    @Override
    protected boolean supportsUnlock() {
        return true;
    }
}
