/*
 * On start, sends the key's decoded mobile key to the lock and then waits for a reply. The reply's
 * first byte decides the result: 0x01 runs the success callback and succeeds, and any other byte
 * fails.
 */
package ai.unloc.unloc.vendors.postlogi;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.common.StateMachineBleDataState;

import android.util.Base64;

import java.util.Map;

class PostlogiBleDataState extends StateMachineBleDataState {
    private final Runnable onSuccessCallback;

    PostlogiBleDataState(Ble ble, Runnable onSuccess) {

        super("postlogiBleDataState",ble);
        onSuccessCallback = onSuccess;
    }

    @Override
    protected void handleDataReceived(byte[] data) {
        if (data != null && data.length >= 1) {
            // The caller's callback runs before succeed(), so success is signalled before the
            // machine moves on.
            if (data[0] == 0x01) {
                onSuccessCallback.run();
                succeed();
                return;
            } else {
                failOperation(11040, "Operation failed");
                return;
            }
        }
        // A null or empty reply fails with 11041, while a first byte other than 0x01 fails with
        // 11040.
        failOperation(11041, "Operation failed");
    }

    @Override
    protected void onDataSent(byte[] data) {

    }

    @Override
    public void onCancel() {
        cancel();
    }

    @Override
    public void onStart() {
        logDebug("onStart");
        Map<String,Object> keyData = getStateMachine().getVendorKeyData();
        // The mobileKeyHex value is decoded with Base64. The bytes are sent whole, and the
        // connection's byte feeder splits them into packets.
        byte[] mobileKey =
                Base64.decode(keyData.get("mobileKeyHex").toString(),Base64.DEFAULT);
        logDebug("send data to device! " + mobileKey.length + " bytes");
        sendData(mobileKey);
        // The timeout is armed only after the send is issued.
        scheduleTimeout(20000);
    }
}
