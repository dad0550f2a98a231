/*
 * Second step: decodes the backend's authentication block from the first step, sends it to the
 * lock in a frame with command byte 5, and stores the lock's reply payload in the DeviceSession
 * for the third step. Replies are checked for length and status only.
 */
package ai.unloc.unloc.vendors.easyaccess;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.common.StateMachineBleDataState;

class SecondMesssageBleDataState extends StateMachineBleDataState {
    private static final String TAG = "EasyAccessUsdkSecond";

    private final DeviceSession session;
    private final boolean debugVerbose;

    SecondMesssageBleDataState(DeviceSession session, Ble ble, boolean debugVerbose) {
        super("secondMesssageBleDataState", ble);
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
            String message = "second message from lock [" + str + "]";
        }

        // A reply shorter than the 4-byte header fails with 13212, the same code used for an
        // unknown status.
        if (data == null || data.length < 4) {
            failOperation(13212, "UNKNOWN ERROR");
            return;
        }

        // The payload starts after the header at index 4; it is copied before the status check and
        // dropped if the status is an error.
        byte[] dataBytes = new byte[data.length -4];
        for (int i = 0; i < data.length -4; i++) {
            dataBytes[i] = data[4 + i];
        }

        // Status 0 is success; 7 maps to 13210, 3 to 13211 and any other value to 13212.
        byte status = data[3];
        if (status != 0) {

            String message = "secondMesssageBleDataState -> error " + status;

            if (status == 7) {
                failOperation(13210, "BLE_RSP_STATUS_ERR_NO_MATCH");
            } else if (status == 3) {
                failOperation(13211, "BLE_RSP_STATUS_ERR_INTERNAL");
            } else {
                failOperation(13212, "UNKNOWN ERROR " + status);
            }
            return;
        }


        // The third step hex-encodes this payload for the backend.
        session.secondAuthResponseCBCBlockBytesFromLock = dataBytes;
        succeed();
    }

    @Override
    public void onStart() {

        logDebug("onStart");

        // Depends on the first step having stored the hex block; easyaccessKeyNo must be a String
        // holding a decimal integer.
        byte[] firstCBCBlockBytesFromBackend = EasyAccessStateMachineUsdkVendorAdapter.hexToBytes(session.firstAuthenticateCBCBlockStringFromBackend);
        int keyNo = Integer.parseInt((String)getStateMachine().getVendorKeyData().get("easyaccessKeyNo"));

        // Frame layout: command 5, key number truncated to its low eight bits, two zero bytes,
        // then the block; a 16-byte block gives a 20-byte frame.
        byte[] bytes = new byte[4 + firstCBCBlockBytesFromBackend.length];
        bytes[0] = 5;
        bytes[1] = (byte)keyNo;
        bytes[2] = 0;
        bytes[3] = 0;
        for (int i = 0; i < firstCBCBlockBytesFromBackend.length; i++) {
            bytes[i+4] = firstCBCBlockBytesFromBackend[i];
        }

        if (debugVerbose) {
            String str = "";
            for (int i=0; i < bytes.length; i++) {
                str += (int) bytes[i] + ", ";
            }
            String message = "second message to lock [" + str + "]";
        }

        sendData(bytes);
        scheduleTimeout(20000);
    }

    @Override
    public void onCancel() {
        cancel();
    }

}
