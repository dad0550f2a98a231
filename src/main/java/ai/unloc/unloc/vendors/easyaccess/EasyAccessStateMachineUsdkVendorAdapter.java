/*
 * Adapts the EasyAccess lock to the shared state machine framework: it recognises the lock by its
 * BLE name, derives an id of the same form from a key's vendor data, and builds one state machine
 * per run. That machine connects over BLE, then alternates between asking the backend for a hex
 * CBC block and sending it to the lock behind a 4-byte header, passing every reply along through
 * one shared DeviceSession. Six messages run in order, three backend rounds and three lock rounds,
 * and the sixth starts only after awaitOperateState succeeds. A failure mid-exchange goes to a
 * retry state that can disconnect, reconnect and restart from the first message.
 */
package ai.unloc.unloc.vendors.easyaccess;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.bluetooth.byteChopper.BleByteChopperChunks;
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

import java.util.Arrays;
import java.util.Map;

public class EasyAccessStateMachineUsdkVendorAdapter extends StateMachineUsdkVendorAdapter {
    private static final String TAG = "EasyAccessUsdk";

    /**
     * dataVerbose takes debugVerbose's value once, at construction; assigning debugVerbose later
     * leaves dataVerbose unchanged.
     */
    private Boolean debugVerbose = false;
    private Boolean dataVerbose = debugVerbose;

    /**
     * Kept besides passing them to super because createStateMachine builds its BLE states and the
     * byte feeder from them.
     */
    private final Looper looper;
    private final Ble ble;

    public EasyAccessStateMachineUsdkVendorAdapter(Looper looper, Ble ble) {
        super("EasyAccess", looper, ble);
        this.looper = looper;
        this.ble = ble;
    }

    // ---------------------
    // Helper functions
    // ---------------------

    static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits, high nibble first; masking with 0xFF stops
        // sign extension, so (byte)0xBC, which is -68, reads as 188 and yields "BC" instead of an
        // out-of-range index. An empty array gives an empty string.
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Pairs of digits are parsed base 16 and cast to byte, so "FF" gives -1; with the padding,
     * "ABC" becomes "0ABC" and decodes to {0x0A, 0xBC}. Non-hex characters make Integer.parseInt
     * throw NumberFormatException, and an empty string gives an empty array.
     */
    static byte[] hexToBytes(String s) {
        if (s.length() % 2 != 0) { // Hex string length must be divisable by two. Left pad with zero if necessary
            s = "0" + s;
        }
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int offset = i * 2;
            data[i] = (byte) Integer.parseInt(s.substring(offset, offset + 2), 16);
        }
        return data;
    }

    // ---------------------
    // Vendor adapter implementations
    // ---------------------

    @Override
    protected String parseVendorDeviceId(String deviceName, Map<Integer, byte[]> advertisementMap) {
        // Only names beginning with "Easy_Access" match; any other name, or null, returns null.
        if (deviceName != null && deviceName.startsWith("Easy_Access")) {
            String id = deviceName.substring(11); // Strip the "Easy_Access" prefix (11 characters), the rest is the id
            if (debugVerbose) {
                String message = "DETECTED Easy_Access ID:" + id;
            }
            // For example "Easy_Access00A1" yields "easyaccess:00A1", and a bare "Easy_Access"
            // yields "easyaccess:".
            return "easyaccess:" + id;
        }
        return null;
    }

    @Override
    protected String getPreoperateKey(UsdkKey key) {
        Map<String, Object> keyDataMap = UsdkKeyParser.parseVendorKeyData(key);
        // Returns null when the vendor data cannot be parsed or has no non-null
        // easyaccessPhysicalLockId.
        if (keyDataMap == null || !keyDataMap.containsKey("easyaccessPhysicalLockId") || keyDataMap.get("easyaccessPhysicalLockId") == null) {
            return null;
        }

        Object physicalLockIdObj = keyDataMap.get("easyaccessPhysicalLockId");
        try {
            // The id is made text with toString, so a numeric 42 gives "easyaccess:42", the same
            // form parseVendorDeviceId returns for the name "Easy_Access42".
            String physicalLockId = physicalLockIdObj.toString();
            if (dataVerbose) {
                String message = "KEY Easy_Access ID (key): " + physicalLockId;
            }
            return "easyaccess:" + physicalLockId;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    protected Double extractBattery(UsdkKey key, Map<Integer, byte[]> advertisementMap) {
        // No battery level is read for this lock; every key gets null.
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
    protected boolean supportsUnlock() {
        return true;
    }

    @Override
    protected boolean supportsLock() {
        return true;
    }

    @Override
    protected StateMachine createStateMachine(UsdkKey key, Runnable onSuccessRunnable, StateMachineDoneState endState) {

        // One DeviceSession per state machine is shared by the six message states; each writes its
        // result there for the next one to read, and a restart after an error overwrites the same
        // fields.
        DeviceSession session = new DeviceSession();

        // The three UUID strings are uppercased before use, and the second and third are
        // identical; writes go through a BleByteFeederChunks built on this adapter's looper around
        // a BleByteChopperChunks constructed with 20.
        Ble.ConnectionConfig connectionConfig = new Ble.ConnectionConfig(
                "f0b3fea0-7c4d-406f-b8c5-67afa5e0118c".toUpperCase(),
                "f0b3eadc-7c4d-406f-b8c5-67afa5e0118c".toUpperCase(),
                "f0b3eadc-7c4d-406f-b8c5-67afa5e0118c".toUpperCase(),
                true,
                false,
                false,
                new BleByteFeederChunks(new BleByteChopperChunks(20), looper)
        );

        StateMachineState awaitBleDetectState = new StateMachineAwaitBleDetectState();
        StateMachineState bleConnectState = new StateMachineBleConnectState("bleConnectState", ble, connectionConfig);
        StateMachineState awaitVendorKeyDataState = new StateMachineAwaitVendorKeyDataState();
        StateMachineState awaitOperateState = new StateMachineAwaitOperateState();

        StateMachineState firstMesssageBackendKeyArgumentState = new FirstMesssageBackendKeyArgumentState(session, debugVerbose);
        StateMachineState secondMesssageBleDataState = new SecondMesssageBleDataState(session, ble, debugVerbose);
        StateMachineState thirdMesssageBackendKeyArgumentState = new ThirdMesssageBackendKeyArgumentState(session, debugVerbose);
        StateMachineState forthMesssageBleDataState = new ForthMesssageBleDataState(session, ble, debugVerbose);
        StateMachineState fifthMesssageBackendKeyArgumentState = new FifthMesssageBackendKeyArgumentState(session, debugVerbose);
        StateMachineState sixthMesssageBleDataState = new SixthMesssageBleDataState(session, onSuccessRunnable, ble, debugVerbose);

        StateMachineState bleDisconnectState = new StateMachineBleDisconnectState("bleDisconnectState", ble);

        // Both retry states take the same arguments; the first handles a failed connect, the
        // second every failure after the link is up.
        StateMachineRetryState recoverFromBleConnectErrorState = new StateMachineRetryState("recoverFromBleConnectErrorState", 3, 100, null);
        StateMachineRetryState errorAndCleanOrRecoverFromBleConnectedState = new StateMachineRetryState("errorAndCleanOrRecoverFromBleConnectedState", 3, 100, null);
        // A separate disconnect state is needed because its success must lead back to
        // bleConnectState, while bleDisconnectState's success ends the machine.
        StateMachineState disconnnectAndTryAgainState = new StateMachineBleDisconnectState("bleDisconnectAndTryAgainState", ble);

        awaitBleDetectState.connectSucceedState(bleConnectState);
        // Before a connection exists, failure and cancel go straight to endState with nothing to
        // disconnect.
        awaitBleDetectState.connectFailState(endState);
        awaitBleDetectState.connectCancelState(endState);

        bleConnectState.connectSucceedState(awaitVendorKeyDataState);
        // A failed connect goes to recoverFromBleConnectErrorState, which retries bleConnectState
        // or ends without disconnecting.
        bleConnectState.connectFailState(recoverFromBleConnectErrorState);
        bleConnectState.connectCancelState(bleDisconnectState);

        awaitVendorKeyDataState.connectSucceedState(firstMesssageBackendKeyArgumentState);
        awaitVendorKeyDataState.connectFailState(bleDisconnectState);
        awaitVendorKeyDataState.connectCancelState(bleDisconnectState);

        // Each message state succeeds into the next; all of them share one retry state for
        // failures, and cancels go through bleDisconnectState so the link is closed before ending.
        firstMesssageBackendKeyArgumentState.connectSucceedState(secondMesssageBleDataState);
        firstMesssageBackendKeyArgumentState.connectFailState(errorAndCleanOrRecoverFromBleConnectedState);
        firstMesssageBackendKeyArgumentState.connectCancelState(bleDisconnectState);

        secondMesssageBleDataState.connectSucceedState(thirdMesssageBackendKeyArgumentState);
        secondMesssageBleDataState.connectFailState(errorAndCleanOrRecoverFromBleConnectedState);
        secondMesssageBleDataState.connectCancelState(bleDisconnectState);

        thirdMesssageBackendKeyArgumentState.connectSucceedState(forthMesssageBleDataState);
        thirdMesssageBackendKeyArgumentState.connectFailState(errorAndCleanOrRecoverFromBleConnectedState);
        thirdMesssageBackendKeyArgumentState.connectCancelState(bleDisconnectState);

        forthMesssageBleDataState.connectSucceedState(fifthMesssageBackendKeyArgumentState);
        forthMesssageBleDataState.connectFailState(errorAndCleanOrRecoverFromBleConnectedState);
        forthMesssageBleDataState.connectCancelState(bleDisconnectState);

        // After the fifth message the machine waits in awaitOperateState, and only its success
        // sends the sixth message with the lock or unlock command.
        fifthMesssageBackendKeyArgumentState.connectSucceedState(awaitOperateState);
        fifthMesssageBackendKeyArgumentState.connectFailState(errorAndCleanOrRecoverFromBleConnectedState);
        fifthMesssageBackendKeyArgumentState.connectCancelState(bleDisconnectState);

        awaitOperateState.connectSucceedState(sixthMesssageBleDataState);
        awaitOperateState.connectFailState(bleDisconnectState);
        awaitOperateState.connectCancelState(bleDisconnectState);

        // A completed operation also leaves through bleDisconnectState, which reaches endState on
        // success, failure and cancel alike.
        sixthMesssageBleDataState.connectSucceedState(bleDisconnectState);
        sixthMesssageBleDataState.connectFailState(errorAndCleanOrRecoverFromBleConnectedState);
        sixthMesssageBleDataState.connectCancelState(bleDisconnectState);

        bleDisconnectState.connectSucceedState(endState);
        bleDisconnectState.connectFailState(endState);
        bleDisconnectState.connectCancelState(endState);

        recoverFromBleConnectErrorState.connectRetryState(bleConnectState);
        recoverFromBleConnectErrorState.connectFailState(endState);
        recoverFromBleConnectErrorState.connectCancelState(endState);

        // Retrying disconnects, reconnects and then, by way of awaitVendorKeyDataState, repeats
        // the whole exchange from the first message; when the retry state fails or is cancelled,
        // the link is closed and the machine ends.
        errorAndCleanOrRecoverFromBleConnectedState.connectRetryState(disconnnectAndTryAgainState);
        errorAndCleanOrRecoverFromBleConnectedState.connectFailState(bleDisconnectState);
        errorAndCleanOrRecoverFromBleConnectedState.connectCancelState(bleDisconnectState);
        disconnnectAndTryAgainState.connectSucceedState(bleConnectState);
        disconnnectAndTryAgainState.connectFailState(endState);
        disconnnectAndTryAgainState.connectCancelState(endState);

        // Progress value of each state
        bleConnectState.setProgress(1);
        // The message states take 6 to 11 in sending order and endState 12.
        firstMesssageBackendKeyArgumentState.setProgress(6);
        secondMesssageBleDataState.setProgress(7);
        thirdMesssageBackendKeyArgumentState.setProgress(8);
        forthMesssageBleDataState.setProgress(9);
        fifthMesssageBackendKeyArgumentState.setProgress(10);
        sixthMesssageBleDataState.setProgress(11);
        endState.setProgress(12);

        // awaitBleDetectState is passed as the start state and endState on its own; the list holds
        // the other thirteen states.
        return new StateMachine("easyAccess", key.id, debugVerbose, looper,
                awaitBleDetectState,
                Arrays.asList(
                        bleConnectState,
                        awaitVendorKeyDataState,

                        firstMesssageBackendKeyArgumentState,
                        secondMesssageBleDataState,
                        thirdMesssageBackendKeyArgumentState,
                        forthMesssageBleDataState,
                        fifthMesssageBackendKeyArgumentState,

                        awaitOperateState,
                        sixthMesssageBleDataState,
                        bleDisconnectState,

                        recoverFromBleConnectErrorState,
                        errorAndCleanOrRecoverFromBleConnectedState,
                        disconnnectAndTryAgainState
                )
                , endState);
    }
}
