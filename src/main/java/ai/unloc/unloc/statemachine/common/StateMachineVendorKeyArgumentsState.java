package ai.unloc.unloc.statemachine.common;

import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.statemachine.events.StateMachineBleDataEvent;
import ai.unloc.unloc.statemachine.events.StateMachineBleDisconnectEvent;
import ai.unloc.unloc.statemachine.events.StateMachineVendorKeyArgumentsEvent;
import ai.unloc.unloc.usdk.UsdkErrorType;

import java.util.Map;

/// Send vendorKey arguments and wait for response
/// NOTE: we abstract this here to get the state machine to do all the work in a generic way

@SuppressWarnings("SpellCheckingInspection")
abstract public class StateMachineVendorKeyArgumentsState extends StateMachineState {

    /**
     * Sends vendor key arguments through the state machine and waits for a
     * StateMachineVendorKeyArgumentsEvent. Subclasses send the arguments from onStart and handle
     * the reply in onDataReceived. Data events are ignored rather than reported as unexpected.
     */
    private static final String TAG = "VendorKeyArgumentsState";

    private static final int sendVendorKeyArgumentsFailedErrorCode = 1050;
    private static final int sendVendorKeyArgumentsTimeoutErrorCode = 1051;
    private static final int bleDisconnectedErrorCode = 1052;

    /**
     * When true, a BLE disconnect while waiting is ignored, and only the reply, a timeout or a
     * cancel ends the state.
     */
    private final boolean allowSuccessOnBleDisconnect;

    public StateMachineVendorKeyArgumentsState(String uniqueId, boolean allowSuccessOnBleDisconnect) {
        super(TAG, uniqueId);

        this.allowSuccessOnBleDisconnect = allowSuccessOnBleDisconnect;
    }

    abstract public void onDataReceived(Map<String, Object> data);

    // StateMachineState

    @Override
    abstract public void onStart();

    /**
     * This method schedules no timeout of its own.
     */
    protected void sendVendorKeyArguments(Map<String, Object> arguments) {
        getStateMachine().sendVendorKeyDataArgumentsRequest(arguments);
    }

    @Override
    final public void onTimeout() {
        logError("onTimeout");

        // cancel the request with the state machine, we have timed out
        getStateMachine().cancelVendorKeyDataArgumentsRequest();

        fail(sendVendorKeyArgumentsTimeoutErrorCode, UsdkErrorType.operationFailedTimeout, "VendorKeyArgumentsTimeout");
    }

    @Override
    public void onCancel() {
        logError("onCancel");

        // cancel the request with the state machine, we no longer care about the result
        getStateMachine().cancelVendorKeyDataArgumentsRequest();

        // Just cancel, we are sending the request and never cared about the errors and such, so there is no failure option and stuff here
        cancel();
    }

    @Override
    public final void onEvent(StateMachineEvent event) {

        if (event instanceof StateMachineVendorKeyArgumentsEvent) {

            StateMachineVendorKeyArgumentsEvent dataEvent = (StateMachineVendorKeyArgumentsEvent) event;
            if (dataEvent.success) {
                onDataReceived(dataEvent.vendorKeyData);
            } else {
                // something went wrong
                UsdkErrorType error = (dataEvent.error != null) ? dataEvent.error : UsdkErrorType.operationFailed;
                // A failed reply that carries no error type is reported as operationFailed.
                fail(sendVendorKeyArgumentsFailedErrorCode, error, "VendorKeyArgumentsFailed");
            }
        } else if (event instanceof StateMachineBleDataEvent) {

            // drop any remaining data events on the floor
        } else if (event instanceof StateMachineBleDisconnectEvent) {

            // Tolerating the disconnect leaves the state running until the reply arrives or a
            // scheduled timeout fires.
            if (allowSuccessOnBleDisconnect) {
                // we tolerate BLE disconnects in this case and keep waiting for the vendor key data
            } else {
                // The pending request is cancelled before failing, as in onTimeout and onCancel,
                // so no request stays open once this state has ended.
                getStateMachine().cancelVendorKeyDataArgumentsRequest();
                failOperation(bleDisconnectedErrorCode, "BleDisconnected");
            }
        } else {
            unexpectedEvent(event);
        }
    }
}
