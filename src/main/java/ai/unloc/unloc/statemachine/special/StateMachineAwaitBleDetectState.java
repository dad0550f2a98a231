/*
 * State that waits up to 30 seconds for a BLE device to be detected, failing with code 1011 on
 * timeout. On start it succeeds at once if the machine already holds a detected device id;
 * otherwise it checks any vendor key data that has already arrived.
 */
package ai.unloc.unloc.statemachine.special;

import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.usdk.UsdkErrorType;

public class StateMachineAwaitBleDetectState extends StateMachineState {
    private static final int bleDetectTimeoutErrorCode = 1011;
    private static final int vendorKeyDataErrorCode = 1097;

    public StateMachineAwaitBleDetectState() {
        super("AwaitBleDetectState", "awaitDetectState");
    }

    @Override
    public void onStart() {
        scheduleTimeout(30000);
        if (getStateMachine().getBleDetectedDeviceId() != null) {
            succeed();
        } else if (getStateMachine().hasReceivedVendorKeyData()) {
            onVendorKeyData();
        }
    }

    @Override
    public void onCancel() {
        cancel();
    }

    @Override
    public void onTimeout() {
        fail(bleDetectTimeoutErrorCode, UsdkErrorType.detectionTimeout,"BleDetectTimeout");
    }

    /**
     * Only a recorded vendor key data error ends this state, falling back to operationFailed when
     * no error type is stored; valid data leaves it waiting for detection.
     */
    public void onVendorKeyData() {
        if (getStateMachine().hasVendorKeyDataError()) {
            UsdkErrorType error = getStateMachine().getVendorKeyDataError();
            fail(vendorKeyDataErrorCode, error == null ? UsdkErrorType.operationFailed : error, "Bad vendor key data :-(");
        }
    }
}
