/*
 * Waits for the outcome of the opening already started by DetectSaltoXsState; it starts nothing
 * itself and only arms a 20-second timeout on start. A succeed event runs the success action and
 * then succeeds, a timeout event fails with 6209, and a failure event passes its code and message
 * on.
 */
package ai.unloc.unloc.vendors.saltoxs;

import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.usdk.UsdkErrorType;

class OperateSaltoXsState extends StateMachineState {
    private static final String TAG = "OperateEvvelixState";

    final Runnable successAction;



    public OperateSaltoXsState(String id, Runnable successAction, DeviceSession session) {
        super("OperateEvvelixState", id);
        this.successAction = successAction;
    }

    @Override
    public void onEvent(StateMachineEvent e) {
        if (e instanceof DidSucceedOperationSaltoXsEvent) {
            // The action runs before succeed(), so it happens before the machine moves on to the
            // done state.
            this.successAction.run();
            succeed();
            return ;
        }
        if (e instanceof DidTimeoutOperationSaltoXsEvent) {
            fail(6209, UsdkErrorType.operationFailedTimeout, "Timeout!");
            return ;
        }
        if (e instanceof DidFailOperationSaltoXsEvent) {
            DidFailOperationSaltoXsEvent ev = (DidFailOperationSaltoXsEvent) e;
            failOperation(ev.errorCode, ev.message);
            return ;
        }

        unexpectedEvent(e);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onStart() {
        scheduleTimeout(20 * 1000);
    }

    @Override
    public void onTimeout() {
    }

}
