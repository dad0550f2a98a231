/*
 * Connects to the BLE device that the state machine has detected, turns the Ble library's delegate
 * callbacks into state-machine events, and ends the state according to those events. onStart calls
 * connectBleDevice, which clears the cancel and timeout flags, registers a delegate tied to the
 * device id and schedules a 60-second timeout. Both onTimeout and onCancel only ask Ble to cancel
 * the connect and set a flag. The connect or disconnect event that follows comes back through
 * pushEvent into onEvent, which uses the flags to choose between cancel, succeed and fail, and
 * which error type to report.
 */
package ai.unloc.unloc.statemachine.common;

import ai.unloc.unloc.bluetooth.Ble;
import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.statemachine.events.StateMachineBleConnectEvent;
import ai.unloc.unloc.statemachine.events.StateMachineBleDataEvent;
import ai.unloc.unloc.statemachine.events.StateMachineBleDisconnectEvent;
import ai.unloc.unloc.usdk.UsdkErrorType;

import java.util.Objects;

@SuppressWarnings("SpellCheckingInspection")
public class StateMachineBleConnectState extends StateMachineState {

    private static final String TAG = "BleConnectState";

    /**
     * Error codes passed to fail: a failed connect reports 1020 and any disconnect reports 1022,
     * whatever the error type.
     */
    private static final int bleConnectionFailErrorCode = 1020;
    private static final int bleConnectionTimeoutErrorCode = 1021;
    private static final int bleDisconnectedErrorCode = 1022;

    private final Ble ble;
    private final Ble.ConnectionConfig config;

    private BleConnectionDelegate bleConnectionDelegate;

    /**
     * Set by onCancel and onTimeout, and read in onEvent to judge the event that follows
     * cancelConnect; both are reset at the start of each connect.
     */
    private boolean didCancel = false;
    private boolean didTimeout = false;

    public StateMachineBleConnectState(String uniqueId, Ble ble, Ble.ConnectionConfig config) {
        super(TAG, uniqueId);

        this.ble = ble;
        this.config = config;
    }

    protected void connectBleDevice(Ble.ConnectionConfig config) {
        logDebug("doConnect");

        // Reset so that a flag left over from an earlier attempt on this same instance cannot turn
        // a new result into a cancel or a timeout.
        didCancel = false;
        didTimeout = false;

        var bleDeviceId = getStateMachine().getBleDetectedDeviceId();
        // A device id must already be known to the state machine before a connect can start.
        requireCondition(bleDeviceId != null, "No bleDeviceId!");

        // A new delegate for each attempt, bound to this device id, so callbacks that report any
        // other id are only logged.
        bleConnectionDelegate = new BleConnectionDelegate(bleDeviceId);
        ble.connect(bleDeviceId, config, bleConnectionDelegate);

        // schedule timeout
        scheduleTimeout(60 * 1000);
    }

    // StateMachineState

    @Override
    public void onStart() {
        logDebug("onStart");

        connectBleDevice(config);
    }

    @Override
    public void onTimeout() {
        logError("onTimeout");

        // With this flag set, the disconnect that follows is reported with the timeout error type
        // rather than the plain connection-failed type.
        didTimeout = true;

        // just cancel the connect and the fail should happen elsewhere
        String bleDeviceId = getStateMachine().getBleDetectedDeviceId();
        ble.cancelConnect(bleDeviceId);
    }

    @Override
    public void onCancel() {
        logDebug("onCancel");

        // Once set, any connect or disconnect event ends the state through cancel, including a
        // connect that succeeds.
        didCancel = true;

        // just cancel the connect and the fail should happen elsewhere
        String bleDeviceId = getStateMachine().getBleDetectedDeviceId();
        ble.cancelConnect(bleDeviceId);
    }

    @Override
    public void onEvent(StateMachineEvent event) {

        if (event instanceof StateMachineBleConnectEvent) {
            StateMachineBleConnectEvent connectEvent = (StateMachineBleConnectEvent) event;

            // Cancel is checked before success, so a connect that completes after onCancel still
            // cancels rather than succeeds.
            if (didCancel) {
                cancel();
            } else if (connectEvent.success) {
                succeed();
            } else {
                fail(bleConnectionFailErrorCode, UsdkErrorType.bluetoothConnectionFailed, "BleConnectionFailed");
            }
        } else if (event instanceof StateMachineBleDisconnectEvent) {

            // Cancel takes priority over timeout: if onTimeout and then onCancel both run before
            // the disconnect arrives, the state cancels.
            if (didCancel) {
                cancel();
            } else if (didTimeout) {
               // this is a disconnect AFTER the timeout we have issued
                fail(bleDisconnectedErrorCode, UsdkErrorType.bluetoothConnectionFailedTimeout, "BleDisconnected");
            } else {
                fail(bleDisconnectedErrorCode, UsdkErrorType.bluetoothConnectionFailed, "BleDisconnected");
            }
        } else {
            unexpectedEvent(event);
        }
    }

    // ConnectionDelegate

    private class BleConnectionDelegate implements Ble.ConnectionDelegate {

        private final StateMachineBleConnectState outer = StateMachineBleConnectState.this;

        private final String deviceId;

        protected BleConnectionDelegate(String deviceId) {
            this.deviceId = deviceId;
        }

        @Override
        public void deviceDataReceived(String deviceId, byte[] bytes) {

            // Objects.equals tolerates null ids, and two null ids count as a match.
            if (Objects.equals(this.deviceId, deviceId)) {
                // same deviceID
                outer.logDebug("BleConnectionDelegate.deviceDataReceived");

                StateMachineBleDataEvent event = new StateMachineBleDataEvent(deviceId, true, bytes, null);
                outer.getStateMachine().pushEvent(event);
            } else {
                outer.logError("BleConnectionDelegate.deviceDataReceived / wrong device id");
            }
        }

        @Override
        public void deviceConnectionFailed(String deviceId, Exception error) {

            if (Objects.equals(this.deviceId, deviceId)) {
                // same deviceID
                outer.logError("BleConnectionDelegate.deviceConnectionFailed");

                // A failure becomes a connect event with success false that carries the exception;
                // onEvent turns it into bluetoothConnectionFailed unless cancel was requested.
                StateMachineBleConnectEvent event = new StateMachineBleConnectEvent(deviceId, false, error);
                outer.getStateMachine().pushEvent(event);
            } else {
                outer.logError("BleConnectionDelegate.deviceConnectionFailed / wrong device id");
            }
        }

        @Override
        public void deviceConnected(String deviceId) {

            if (Objects.equals(this.deviceId, deviceId)) {
                // same deviceID
                outer.logDebug("BleConnectionDelegate.deviceConnected");

                StateMachineBleConnectEvent event = new StateMachineBleConnectEvent(deviceId, true, null);
                outer.getStateMachine().pushEvent(event);
            } else {
                outer.logError("BleConnectionDelegate.deviceConnected / wrong device id");
            }
        }

        @Override
        public void deviceDisconnected(String deviceId) {

            if (Objects.equals(this.deviceId, deviceId)) {
                // same deviceID
                outer.logDebug("BleConnectionDelegate.deviceDisconnected");

                StateMachineBleDisconnectEvent event = new StateMachineBleDisconnectEvent(deviceId, true, null);
                outer.getStateMachine().pushEvent(event);
            } else if (this.deviceId == null) {
                outer.logError("BleConnectionDelegate.deviceDisconnected / with null device id");

                // dropping this event and hope we don't get a timeout
            } else {
                outer.logError("BleConnectionDelegate.deviceDisconnected / wrong device id");
            }
        }
    }
}
