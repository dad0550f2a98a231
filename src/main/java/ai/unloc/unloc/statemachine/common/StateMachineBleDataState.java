/*
 * Base for states that send bytes to the detected BLE device and wait for a reply. Subclasses
 * supply onStart and onCancel, and they receive onDataSent when the Ble send callback reports
 * success and handleDataReceived for each successful data event. onTimeout and onEvent are final,
 * so every subclass fails the same way. sendData schedules a 20-second timeout, and a timeout, a
 * send failure, a failed data event or a disconnect each end the state through fail.
 */
package ai.unloc.unloc.statemachine.common;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.statemachine.events.StateMachineBleDataEvent;
import ai.unloc.unloc.statemachine.events.StateMachineBleDisconnectEvent;
import ai.unloc.unloc.usdk.UsdkErrorType;

abstract public class StateMachineBleDataState extends StateMachineState {

    private static final String TAG = "BleDataState";

    private static final int bleSendDataErrorCode = 1030;
    private static final int bleSendDataTimeoutErrorCode = 1031;
    private static final int bleDisconnectedErrorCode = 1032;

    private final Ble ble;

    public StateMachineBleDataState(String uniqueId, Ble ble) {
        super(TAG, uniqueId);

        this.ble = ble;
    }

    /**
     * Final, so every send goes to the device id held by the state machine and schedules the
     * timeout. The timeout is scheduled after the send request is made.
     */
    protected final void sendData(byte[] sendBytes) {

        // send the protocol line
        var bleDeviceId = getStateMachine().getBleDetectedDeviceId();
        requireCondition(bleDeviceId != null, "No bleDeviceId!");

        // send the data
        ble.sendDataToDevice(bleDeviceId, sendBytes,
                () -> onDataSent(sendBytes),
                () -> fail(bleSendDataErrorCode, UsdkErrorType.bluetoothCommunicationFailed, "BleSendDataFailed"));

        // schedule timeout
        scheduleTimeout(20 * 1000);
    }

    abstract protected void onDataSent(byte[] sentBytes);

    abstract protected void handleDataReceived(byte[] data);

    // StateMachineState

    @Override
    abstract public void onStart();

    @Override
    abstract public void onCancel();

    @Override
    final public void onTimeout() {
        logError("onTimeout");

        fail(bleSendDataTimeoutErrorCode, UsdkErrorType.bluetoothCommunicationFailedTimeout, "BleSendDataTimeout");
    }

    @Override
    final public void onEvent(StateMachineEvent event) {

        // A disconnect fails the state whenever this state handles it, whether or not the bytes
        // have been sent.
        if (event instanceof StateMachineBleDataEvent) {
            StateMachineBleDataEvent dataEvent = (StateMachineBleDataEvent) event;
            // Successful bytes go to the subclass. A failed data event reports the same code,
            // 1030, as a failed send.
            if (dataEvent.success) {
                handleDataReceived(dataEvent.bytes);
            } else {
                fail(bleSendDataErrorCode, UsdkErrorType.bluetoothCommunicationFailed, "BleSendDataFailed");
                // can this even happen?
            }
        } else if (event instanceof StateMachineBleDisconnectEvent) {

            // We sent protocol data and got disconnected
            fail(bleDisconnectedErrorCode, UsdkErrorType.bluetoothCommunicationFailed, "BleDisconnected");

        } else {
            unexpectedEvent(event);
        }
    }
}
