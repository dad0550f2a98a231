/*
 * Sixth and final step: sends the backend's operation block from the fifth step to the lock with
 * command byte 8 for an unlock or 7 otherwise, checks the reply's header and status, and on
 * success runs the caller's callback before leaving for the disconnect state.
 */
package ai.unloc.unloc.vendors.easyaccess;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.common.StateMachineBleDataState;

class SixthMesssageBleDataState extends StateMachineBleDataState {
    private static final String TAG = "EasyAccessUsdkSixth";

    private final DeviceSession session;
    private final Runnable onSuccessCallback;
    private final boolean debugVerbose;

    SixthMesssageBleDataState(DeviceSession session, Runnable onSuccessCallback, Ble ble, boolean debugVerbose) {
        super("sixthMesssageBleDataState", ble);
        this.session = session;
        this.onSuccessCallback = onSuccessCallback;
        this.debugVerbose = debugVerbose;
    }

    @Override
    protected void onDataSent(byte[] data) {
        // Dont care!
    }

    @Override
    protected void handleDataReceived(byte[] data) {


        if (debugVerbose) {
            String str = "";
            for (int i=0; i < data.length; i++) {
                str += (int)data[i] + ", ";
            }
            String message = "sixth message from lock [" + str + "]";
        }

        // A reply needs the 4-byte header with status at index 3; shorter data fails with 13600.
        if (data.length < 4) {
            failOperation(13600, "TO FEW BYTES FROM BLE");
            return;
        }

        // Both operation commands, 7 and 8, are accepted whichever one was sent; any other command
        // fails with 13601.
        if (data[0] != 7 && data[0] != 8) {
            failOperation(13601, "WRONG COMMAND FROM BLE");
            return;
        }

        // Status 0 is success; 7 maps to 13610, 3 to 13611 and any other value to 13612, and the
        // callback does not run.
        byte status = data[3];
        if (status != 0) {

            String message = "sixthMesssageBleDataState -> error " + status;

            if (status == 7) {
                failOperation(13610, "BLE_RSP_STATUS_ERR_NO_MATCH");
            } else if (status == 3) {
                failOperation(13611, "BLE_RSP_STATUS_ERR_INTERNAL");
            } else {
                failOperation(13612, "UNKNOWN ERROR " + status);
            }


            return;
        }

        // The callback runs before succeed, so it fires before bleDisconnectState starts; the
        // reply's payload after the header is not used.
        onSuccessCallback.run();
        succeed();
    }

    @Override
    public void onStart() {

        logDebug("onStart");

        // Depends on the fifth step having stored the hex block; easyaccessKeyNo must be a String
        // holding a decimal integer.
        byte[] fifthMessageLockOperationCBCBlockBytesFromBackend = EasyAccessStateMachineUsdkVendorAdapter.hexToBytes(session.fifthLockOperationCBCBlockStringFromBackend);
        int keyNo = Integer.parseInt((String)getStateMachine().getVendorKeyData().get("easyaccessKeyNo"));

        byte[] bytes = new byte[4 + fifthMessageLockOperationCBCBlockBytesFromBackend.length];
        // isOperateUnlocking decides the command byte: 8 for an unlock, 7 for any other operation.
        if (getStateMachine().isOperateUnlocking()) {
            bytes[0] = 8;
        } else {
            bytes[0] = 7;
        }
        // The rest of the frame matches the earlier steps: key number truncated to eight bits, two
        // zero bytes, then the block.
        bytes[1] = (byte)keyNo;
        bytes[2] = 0;
        bytes[3] = 0;
        for (int i = 0; i < fifthMessageLockOperationCBCBlockBytesFromBackend.length; i++) {
            bytes[i+4] = fifthMessageLockOperationCBCBlockBytesFromBackend[i];
        }

        if (debugVerbose) {
            String str = "";
            for (int i=0; i < bytes.length; i++) {
                str += (int) bytes[i] + ", ";
            }
            String message = "sixth message to lock [" + str + "]";
        }

        sendData(bytes);
        scheduleTimeout(20000);
    }

    @Override
    public void onCancel() {
        cancel();
    }

}
