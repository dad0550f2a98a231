/*
 * Starts a Salto XS open attempt and waits for the lock to be found. On start it arms a 20-second
 * timeout, reads vendor key data from the owning state machine, gives that machine to the session
 * and calls scanAndOpen. The session's callbacks then push detect, fail or timeout events back
 * into onEvent, which turns them into succeed or fail.
 */
package ai.unloc.unloc.vendors.saltoxs;

import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.usdk.UsdkErrorType;

import java.util.Map;

class DetectSaltoXsState extends StateMachineState {
    private static final String TAG = "DetectSaltoXsState";

    final DeviceSession session;

    public DetectSaltoXsState(String id, DeviceSession session) {
        super("DetectSaltoXsState", id);
        this.session = session;
    }

    @Override
    public void onEvent(StateMachineEvent e) {
        if (e instanceof DidDetectDeviceSaltoXsEvent) {
            succeed();
            return ;
        }
        if (e instanceof DidTimeoutOperationSaltoXsEvent) {
            fail(6208, UsdkErrorType.operationFailedTimeout, "Timeout!");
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
        
        Map<String,Object> keyData = this.getStateMachine().getVendorKeyData();
        if (keyData == null) {
            failOperation(6910, "No KeyData");
            return;
        }

        // The machine must be set before scanAndOpen, or the session's callbacks push nothing
        // because each one checks for a null machine.
        session.setStateMachine(getStateMachine());
        session.scanAndOpen(keyData);
    }

    @Override
    public void onTimeout() {
    }

}
