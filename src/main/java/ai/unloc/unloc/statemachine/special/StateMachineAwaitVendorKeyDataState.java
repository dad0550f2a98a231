/*
 * State that waits up to 20 seconds for vendor key data. It succeeds once the data is present
 * without error, fails with 1997 when the machine records a data error, and fails with 1998 on
 * timeout.
 */
package ai.unloc.unloc.statemachine.special;

import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.usdk.UsdkErrorType;

public class StateMachineAwaitVendorKeyDataState extends StateMachineState {
    private static final int vendorKeyDataErrorCode = 1997;
    private static final int vendorKeyDataTimeoutErrorCode = 1998;

    public StateMachineAwaitVendorKeyDataState() {
        super("AwaitVendorKeyDataState", "awaitVendorKeyDataState");
    }

    @Override
    public void onStart() {
        scheduleTimeout(20000);
        // Data may have arrived before this state started, so it is checked here as well as in the
        // later onVendorKeyData callback.
        if (getStateMachine().hasReceivedVendorKeyData()) {
            onVendorKeyData();
        }
    }

    @Override
    public void onCancel() {
        cancel();
    }

    @Override
    public void onTimeout() {
        fail(vendorKeyDataTimeoutErrorCode, UsdkErrorType.operationFailedTimeout,"OperateTimeout");
    }

    public void onVendorKeyData() {
        if (getStateMachine().hasVendorKeyDataError()) {
            UsdkErrorType error = getStateMachine().getVendorKeyDataError();
            fail(vendorKeyDataErrorCode, error == null ? UsdkErrorType.operationFailed : error, "Bad vendor key data :-(");
            return;
        }

        succeed();
    }
}
