/*
 * Fourth step: sends the backend's lock-operation block from the third step to the lock in a frame
 * with command byte 6, checks the reply's header and status, and stores the reply payload in the
 * DeviceSession for the fifth step.
 */
package ai.unloc.unloc.vendors.easyaccess;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.common.StateMachineBleDataState;

class ForthMesssageBleDataState extends StateMachineBleDataState {
    private static final String TAG = "EasyAccessUsdkForth";

    private final DeviceSession session;
    private final boolean debugVerbose;

    ForthMesssageBleDataState(DeviceSession session, Ble ble, boolean debugVerbose) {
        super("forthMesssageBleDataState", ble);
        this.session = session;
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
            String message = "forth message from lock [" + str + "]";
        }

        // A reply needs the 4-byte header of command, two bytes not checked here and status at
        // index 3; anything shorter fails with 13400.
        if (data.length < 4) {
            failOperation(13400, "TO FEW BYTES FROM BLE");
            return;
        }

        // The reply must carry the same command, 6, as the request, otherwise 13401.
        if (data[0] != 6) {
            failOperation(13401, "WRONG COMMAND FROM BLE");
            return;
        }

        // The payload is everything after the header; a 4-byte reply gives an empty array.
        byte[] dataBytes = new byte[data.length -4];
        for (int i = 0; i < data.length -4; i++) {
            dataBytes[i] = data[4 + i];
        }

        // Status 0 is success; 7 maps to 13410, 3 to 13411 and any other value to 13412, and the
        // copied payload is then discarded.
        byte status = data[3];
        if (status != 0) {

            String message = "forthMesssageBleDataState -> error " + status;

            if (status == 7) {
                failOperation(13410, "BLE_RSP_STATUS_ERR_NO_MATCH");
            } else if (status == 3) {
                failOperation(13411, "BLE_RSP_STATUS_ERR_INTERNAL");
            } else {
                failOperation(13412, "UNKNOWN ERROR " + status);
            }
            return;
        }

        // The fifth step hex-encodes this payload for the backend.
        session.forthRandForLockOperationResponseCBCBlockBytesFromLock = dataBytes;
        succeed();
    }

    @Override
    public void onStart() {

        logDebug("onStart");

        byte[] thirdLockOperationRandCBCBlockBytesFromBackend = EasyAccessStateMachineUsdkVendorAdapter.hexToBytes(session.thirdLockOperationRandCBCBlockStringFromBackend);
        // easyaccessKeyNo must be a String holding a decimal integer.
        int keyNo = Integer.parseInt((String)getStateMachine().getVendorKeyData().get("easyaccessKeyNo"));

        // Frame layout: command 6, key number, two zero bytes, then the block; a 16-byte block
        // gives a 20-byte frame. The key number keeps only its low eight bits, so 300 is sent as
        // 44.
        byte[] bytes = new byte[4 + thirdLockOperationRandCBCBlockBytesFromBackend.length];
        bytes[0] = 6;
        bytes[1] = (byte)keyNo;
        bytes[2] = 0;
        bytes[3] = 0;
        for (int i = 0; i < thirdLockOperationRandCBCBlockBytesFromBackend.length; i++) {
            bytes[i+4] = thirdLockOperationRandCBCBlockBytesFromBackend[i];
        }

        if (debugVerbose) {
            String str = "";
            for (int i=0; i < bytes.length; i++) {
                str += (int) bytes[i] + ", ";
            }
            String message = "forth message to lock [" + str + "]";
        }

        sendData(bytes);
        scheduleTimeout(20000);
    }

    @Override
    public void onCancel() {
        cancel();
    }

}
