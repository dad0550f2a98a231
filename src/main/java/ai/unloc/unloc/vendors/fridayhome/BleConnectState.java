/*
 * Chooses BLE link settings for the lock type named in the vendor key data, then starts the
 * connection. The "lockType" entry selects one of two profiles. A profile sets the service and
 * characteristic UUIDs, the chunk size argument given to the byte chopper (20 or 60), and a
 * BleMessageBytesReceiver in the matching framing mode. That receiver is stored in the shared
 * DeviceSession so the later data states can reassemble the lock's replies.
 */
package ai.unloc.unloc.vendors.fridayhome;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.bluetooth.byteChopper.BleByteChopperChunks;
import ai.unloc.unloc.bluetooth.byteFeeder.BleByteFeederChunks;
import ai.unloc.unloc.statemachine.common.StateMachineBleConnectState;

import android.os.Looper;

import java.util.Map;

class BleConnectState extends StateMachineBleConnectState {

    private final DeviceSession session;
    private final Looper looper;
    private final boolean dataVerbose;

    BleConnectState(DeviceSession session, Ble ble, Looper looper, boolean dataVerbose) {
        super("bleConnectState", ble, null);
        this.session = session;
        this.looper = looper;
        this.dataVerbose = dataVerbose;
    }

    @Override
    public void onStart() {
        // If the map is null or has no "lockType", both flags below are false and the failure
        // branch is taken.
        Map vendorKeyData = this.getStateMachine().getVendorKeyData();
        boolean isUno = vendorKeyData != null && vendorKeyData.get("lockType") != null && vendorKeyData.get("lockType").equals("uno");
        boolean isDuo = vendorKeyData != null && vendorKeyData.get("lockType") != null && vendorKeyData.get("lockType").equals("duo");

        Ble.ConnectionConfig connectionConfig = null;

        if (isUno) {
            connectionConfig = new Ble.ConnectionConfig(
                    "0000fe3f-0000-1000-8000-00805f9b34fb".toUpperCase(),
                    "00000002-0000-1000-8000-00805f9b34fb".toUpperCase(),
                    "00000003-0000-1000-8000-00805f9b34fb".toUpperCase(),
                    true,
                    false,
                    true,
                    new BleByteFeederChunks(new BleByteChopperChunks(20), this.looper)
            );

            // Must be set before the data states run, because their onStart calls clear() on this
            // receiver. Every pass through this state, including a reconnect, replaces it with a
            // fresh one.
            session.bleMessageBytesReceiver = new BleMessageBytesReceiver(true, false, dataVerbose);

        } else if (isDuo) {
            connectionConfig = new Ble.ConnectionConfig(
                    "6E400001-B5A3-F393-E0A9-E50E24DCCA9E".toUpperCase(),
                    "6E400002-B5A3-F393-E0A9-E50E24DCCA9E".toUpperCase(),
                    "6E400003-B5A3-F393-E0A9-E50E24DCCA9E".toUpperCase(),
                    true,
                    false,
                    true,
                    new BleByteFeederChunks(new BleByteChopperChunks(60), this.looper)
            );
            session.bleMessageBytesReceiver = new BleMessageBytesReceiver(false, true, dataVerbose);

        } else {
            // Any other lock type fails with code 12999, and no connection is attempted.
            this.scheduleTimeout(20000);
            this.failOperation(12999, "neither uno or duo?");
            return;
        }

        this.connectBleDevice(connectionConfig);
    }
}
