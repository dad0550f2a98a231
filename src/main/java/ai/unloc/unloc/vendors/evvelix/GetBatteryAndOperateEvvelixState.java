/*
 * Reads the battery level and unlocks the connected product through DeviceSession, then waits for
 * the session's events. An unlock success only runs successCallback; the state succeeds when the
 * following disconnect arrives as a completion event. Unlock or Bluetooth failures end it with
 * 7201 or 7202, and cancel or the 20-second timeout clear the session.
 */
package ai.unloc.unloc.vendors.evvelix;

import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.usdk.UsdkErrorType;

import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;

class GetBatteryAndOperateEvvelixState extends StateMachineState  {
    private static final String TAG = "GetBattOperateMLState";

    final DeviceSession deviceSession;
    final Runnable successCallback;

    public GetBatteryAndOperateEvvelixState(Runnable successCallback, DeviceSession deviceSession, MLBluetoothSDK sdk) {
        super(TAG, "OperateEvvelixState");
        this.successCallback = successCallback;
        this.deviceSession = deviceSession;
    }

    @Override
    public void onCancel() {
        deviceSession.clear();
        cancel();
    }

    @Override
    public void onEvent(StateMachineEvent event) {
        if (event instanceof DidSucceedOperationEvvelixEvent) {
            // This does not finish the state, which keeps waiting for the completion event.
            successCallback.run();

        } else if (event instanceof DidCompleteOperationEvvelixEvent) {
            succeed();

        } else if (event instanceof DidFailToOperateEvvelixEvent) {
            failOperation(7201, "DidFailToOperateEvvelixEvent");

        } else if (event instanceof BluetoothFailedEvvelixEvent) {
            failOperation(7202, "BluetoothFailedEvvelixEvent");

        } else {
            unexpectedEvent(event);
        }
    }

    @Override
    public void onStart() {
        scheduleTimeout(20*1000);
        // Both calls start asynchronous SDK commands, and the battery request is issued before the
        // unlock.
        deviceSession.getBatteryLevel();
        deviceSession.operateLock();
    }

    @Override
    public void onTimeout() {
        deviceSession.clear();
        fail(7914, UsdkErrorType.operationFailedTimeout,"timeout");
    }
}
