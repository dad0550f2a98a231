/*
 * Builds the Postlogi unlock machine and maps lock ids between advertising data and keys. After a
 * sighting the machine connects over BLE, waits for key data and operate approval, sends the key
 * through PostlogiBleDataState, then disconnects. A failed connect retries the connect. A failed
 * send disconnects and reconnects, and each of the two paths has its own retry state. Ids take the
 * form "postlogi:" plus a decimal lock id, read from manufacturer data on scan and from
 * physicalLockId in the key, so both sides give the same string.
 */
package ai.unloc.unloc.vendors.postlogi;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.bluetooth.byteFeeder.BleByteFeederChunks;
import ai.unloc.unloc.statemachine.StateMachine;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.statemachine.StateMachineUsdkVendorAdapter;
import ai.unloc.unloc.statemachine.common.StateMachineBleConnectState;
import ai.unloc.unloc.statemachine.common.StateMachineBleDisconnectState;
import ai.unloc.unloc.statemachine.common.StateMachineRetryState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitBleDetectState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitOperateState;
import ai.unloc.unloc.statemachine.special.StateMachineAwaitVendorKeyDataState;
import ai.unloc.unloc.statemachine.special.StateMachineDoneState;
import ai.unloc.unloc.usdk.UsdkKey;
import ai.unloc.unloc.usdk.impl.UsdkKeyParser;

import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

public class PostlogiStateMachineUsdkVendorAdapter extends StateMachineUsdkVendorAdapter {
    private static final String TAG = "PostlogiUsdk";
    private Boolean debugVerbose = false;
    private Boolean dataVerbose = false;
    private final Looper looper;
    private final Ble ble;

    public PostlogiStateMachineUsdkVendorAdapter(Looper looper, Ble ble) {
        super("Postlogi", looper, ble);
        this.looper = looper;
        this.ble = ble;
    }

    @Override
    protected StateMachine createStateMachine(UsdkKey usdkKey, Runnable onSuccess, StateMachineDoneState done) {
        // Outgoing writes pass through BleByteFeederChunks with PostlogiBleByteChopper, so each
        // write carries a two-byte header and at most 17 payload bytes.
        final Ble.ConnectionConfig connectionConfig = new Ble.ConnectionConfig(
                "A739BB10-F6CD-1692-994A-D66D9E0CE048",
                "A739bb17-F6CD-1692-994A-D66d9E0CE048",
                "A739bb15-F6CD-1692-994A-D66d9E0CE048",
                false,
                true,
                false,
                new BleByteFeederChunks(new PostlogiBleByteChopper(), looper));

        StateMachineState seenState = new StateMachineAwaitBleDetectState();
        StateMachineState bleConnectState = new StateMachineBleConnectState("bleConnectState", ble, connectionConfig);
        StateMachineState vendorKeyDataState = new StateMachineAwaitVendorKeyDataState();
        StateMachineState unlockApprovedState = new StateMachineAwaitOperateState();
        StateMachineState sendDataState = new PostlogiBleDataState(ble, onSuccess);
        StateMachineState bleDisconnectState = new StateMachineBleDisconnectState("bleDisconnectState", ble);
        StateMachineRetryState recoverFromBleConnectErrorState = new StateMachineRetryState("recoverFromBleConnectErrorState", 3, 100, null);
        StateMachineRetryState errorAndCleanOrRecoverFromBleConnectedState = new StateMachineRetryState("errorAndCleanOrRecoverFromBleConnectedState", 3, 100, null);
        StateMachineState bleDisconnectAndTryAgainState = new StateMachineBleDisconnectState("bleDisconnectAndTryAgainState", ble);

        seenState.connectSucceedState(bleConnectState);
        seenState.connectFailState(done);
        seenState.connectCancelState(done);

        bleConnectState.connectSucceedState(vendorKeyDataState);
        // A failed connect goes to its retry state, which either loops back to bleConnectState or
        // goes to done without a disconnect step. A cancel during connect still disconnects first.
        bleConnectState.connectFailState(recoverFromBleConnectErrorState);
        bleConnectState.connectCancelState(bleDisconnectState);

        vendorKeyDataState.connectSucceedState(unlockApprovedState);
        vendorKeyDataState.connectFailState(bleDisconnectState);
        vendorKeyDataState.connectCancelState(bleDisconnectState);

        unlockApprovedState.connectSucceedState(sendDataState);
        unlockApprovedState.connectFailState(bleDisconnectState);
        unlockApprovedState.connectCancelState(bleDisconnectState);

        // Success and cancel both disconnect before done; only a failure enters the send retry
        // path.
        sendDataState.connectSucceedState(bleDisconnectState);
        sendDataState.connectFailState(errorAndCleanOrRecoverFromBleConnectedState);
        sendDataState.connectCancelState(bleDisconnectState);

        // Every exit from the normal disconnect state ends in done.
        bleDisconnectState.connectSucceedState(done);
        bleDisconnectState.connectFailState(done);
        bleDisconnectState.connectCancelState(done);

        recoverFromBleConnectErrorState.connectRetryState(bleConnectState);
        recoverFromBleConnectErrorState.connectFailState(done);
        recoverFromBleConnectErrorState.connectCancelState(done);

        // On retry, bleDisconnectAndTryAgainState drops the link and the connect, key data,
        // approval and send steps run again. Once retries run out, the machine disconnects through
        // bleDisconnectState.
        errorAndCleanOrRecoverFromBleConnectedState.connectRetryState(bleDisconnectAndTryAgainState);
        errorAndCleanOrRecoverFromBleConnectedState.connectFailState(bleDisconnectState);
        errorAndCleanOrRecoverFromBleConnectedState.connectCancelState(bleDisconnectState);

        bleDisconnectAndTryAgainState.connectSucceedState(bleConnectState);
        bleDisconnectAndTryAgainState.connectFailState(done);
        bleDisconnectAndTryAgainState.connectCancelState(done);

        bleConnectState.setProgress(1);
        unlockApprovedState.setProgress(7);
        sendDataState.setProgress(8);
        done.setProgress(9);
        return new StateMachine(
                "postlogi",
                usdkKey.id,
                debugVerbose,
                looper,
                seenState,
                Arrays.asList(
                        bleConnectState,
                        vendorKeyDataState,
                        unlockApprovedState,
                        sendDataState,
                        bleDisconnectState,
                        recoverFromBleConnectErrorState,
                        errorAndCleanOrRecoverFromBleConnectedState,
                        bleDisconnectAndTryAgainState
                ),
                done);
    }

    @Override
    protected Double extractBattery(UsdkKey usdkKey, Map<Integer, byte[]> advertisingFields) {
        return null;
    }

    @Override
    protected boolean supportsDetect() {
        return true;
    }

    @Override
    protected boolean supportsLock() {
        return false;
    }

    @Override
    protected boolean supportsUnlock() {
        return true;
    }

    /**
     * Returns null when manufacturer data under key 65535 is missing or shorter than four bytes.
     */
    @Override
    protected String parseVendorDeviceId(String deviceName, Map<Integer, byte[]> advertisingFields) {
        byte[] mfgData = advertisingFields.get(65535);
        if (mfgData != null && mfgData.length >= 4) {
            // Only the first four bytes are read, and any further bytes are ignored.
            ByteBuffer bb = ByteBuffer.allocate(mfgData.length);
            bb.put(mfgData);
            bb.position(0);
            // lock id is an unsigned 32-bit little-endian value
            Long lockId = bb.order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            if (dataVerbose) {
                Log.d(TAG, "LOCK ID: " + lockId);
            }
            if (lockId != null) {
                return "postlogi:" + lockId.toString();
            }
        }
        return null;
    }

    @Override
    protected String getPreoperateKey(UsdkKey usdkKey) {
        Map<String, Object> keyData = UsdkKeyParser.parseVendorKeyData(usdkKey);
        if (keyData != null && keyData.containsKey("physicalLockId") && keyData.get("physicalLockId") != null) {
            Object physicalLockId = keyData.get("physicalLockId");
            try {
                // The value is parsed as a long, so "0042" becomes "postlogi:42" and matches the
                // scan format. A non-numeric value is swallowed and gives null.
                Long id = Long.parseLong(physicalLockId.toString());
                return "postlogi:" + id.toString();
            } catch (Exception ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    protected boolean shouldReportDeviceId() {
        return false;
    }
}
