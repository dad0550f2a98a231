/*
 * Sends the backend's key data to the lock over BLE and collects the lock's answer into
 * session.secondMessageFromBle for SecondMesssageBackendKeyArgumentState. Chunk handling matches
 * FirstMesssageBleDataState, but overflow fails with 12011, which tells the two exchanges apart.
 */
package ai.unloc.unloc.vendors.fridayhome;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.common.StateMachineBleDataState;

import android.util.Base64;

class SecondMesssageBleDataState extends StateMachineBleDataState {
    private static final String TAG = "FridayhomeUsdkSecondBle";
    private final DeviceSession session;
    private final boolean debugVerbose;

    /**
     * Same guard as in the first exchange: chunks are ignored until onStart, and again once an
     * outcome is reached.
     */
    private boolean ignoreData = true;

    SecondMesssageBleDataState(DeviceSession session, Ble ble, boolean debugVerbose) {
        super("secondMesssageBleDataState", ble);
        this.session = session;
        this.debugVerbose = debugVerbose;
    }

    @Override
    public void onCancel() {
        this.cancel();
    }

    @Override
    protected void onDataSent(byte[] sentBytes) {
        // ignored
    }

    @Override
    protected void handleDataReceived(byte[] receivedData) {
        if (this.ignoreData) {
            return;
        }

        this.session.bleMessageBytesReceiver.pushReceivedMessageBytes(receivedData);
        if (this.session.bleMessageBytesReceiver.hasValidMessageBytes()) {
            this.session.secondMessageFromBle = this.session.bleMessageBytesReceiver.popReceivedMessageBytes();
            this.ignoreData = true;
            this.succeed();
        } else if (this.session.bleMessageBytesReceiver.hasInvalidMessageBytes()) {
            this.ignoreData = true;
            this.failOperation(12011, "BLE MESSAGE OVERFLOW");
        }
    }

    @Override
    public void onStart() {
        logDebug("onStart");
        // Drops any partial bytes left over before listening for the answer.
        this.session.bleMessageBytesReceiver.clear();
        this.ignoreData = false;

        // FirstMesssageBackendKeyArgumentState sets this string from the backend's "keyData"; flag
        // 0 is Base64.DEFAULT.
        byte[] dataToSend = Base64.decode(this.session.firstKeyDataStringFromBackend, 0);

        if (this.debugVerbose) {
            String message = "second message [";
            for (int i = 0; i < dataToSend.length; i++) {
                message += (int)dataToSend[i] + ", ";
            }
            message += "]";
        }

        this.sendData(dataToSend);

        // Same timeout of 20000 as the first exchange.
        this.scheduleTimeout(20000);
    }
}
