/*
 * State that waits up to 30 seconds for the state machine to confirm the lock operation. It
 * succeeds at once if the operation is already confirmed at start, fails with 1989 on timeout, and
 * fails with 1988 as soon as a BLE disconnect event arrives; any other event goes to the base
 * handler.
 */
package ai.unloc.unloc.statemachine.special;

import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.statemachine.events.StateMachineBleDisconnectEvent;
import ai.unloc.unloc.usdk.UsdkErrorType;

public class StateMachineAwaitOperateState extends StateMachineState {
    private static final int operateTimeoutErrorCode = 1989;
    private static final int bleDisconnectedErrorCode = 1988;

    public StateMachineAwaitOperateState() {
        super("AwaitOperateState", "awaitOperateState");
    }

    @Override
    public void onStart() {
        scheduleTimeout(30000);
        if (getStateMachine().isOperateConfirmed()) {
            succeed();
        }
    }

    @Override
    public void onCancel() {
        cancel();
    }

    @Override
    public void onTimeout() {
        fail(operateTimeoutErrorCode, UsdkErrorType.operationFailedTimeout,"OperateTimeout");
    }

    @Override
    public void onEvent(StateMachineEvent event) {

        // Abort as soon as the BLE layer signals a disconnect.
        if (event instanceof StateMachineBleDisconnectEvent) {
            // A disconnect is reported with the timeout error type rather than a
            // connection-failure type, so callers see operationFailedTimeout together with code
            // 1988.
            fail(bleDisconnectedErrorCode, UsdkErrorType.operationFailedTimeout, "BleDisconnected");
        } else {
            super.onEvent(event);
        }
    }
}
