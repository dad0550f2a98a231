/*
 * Sends the lock challenge from the vendor key data over BLE and collects the lock's reply into
 * session.firstMessageFromBle. Incoming chunks pass through the session's BleMessageBytesReceiver.
 * The state succeeds once the receiver reports a full message, or fails with 12010 on overflow.
 */
package ai.unloc.unloc.vendors.fridayhome;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.common.StateMachineBleDataState;

import android.util.Base64;

class FirstMesssageBleDataState extends StateMachineBleDataState {
    private static final String TAG = "FridayhomeUsdkFirstBle";
    private final DeviceSession session;
    private final boolean debugVerbose;

    /**
     * Starts true so that chunks arriving before onStart are dropped. It is set true again once
     * the state succeeds or fails, so a late chunk cannot end the state a second time.
     */
    private boolean ignoreData = true;

    FirstMesssageBleDataState(DeviceSession session, Ble ble, boolean debugVerbose) {
        super("firstMesssageBleDataState", ble);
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
            this.session.firstMessageFromBle = this.session.bleMessageBytesReceiver.popReceivedMessageBytes();
            this.ignoreData = true;
            this.succeed();
        } else if (this.session.bleMessageBytesReceiver.hasInvalidMessageBytes()) {
            this.ignoreData = true;
            this.failOperation(12010, "BLE MESSAGE OVERFLOW");
        }
    }

    @Override
    public void onStart() {
        logDebug("onStart");
        // Drops leftover bytes from an earlier attempt before listening and sending.
        this.session.bleMessageBytesReceiver.clear();
        this.ignoreData = false;

        // "lockChallenge" is Base64 text; flag 0 is Base64.DEFAULT.
        this.sendData(Base64.decode(this.getStateMachine().getVendorKeyData().get("lockChallenge").toString(), 0));

        // If no complete reply arrives within 20000, the state times out.
        this.scheduleTimeout(20000);
    }
}
