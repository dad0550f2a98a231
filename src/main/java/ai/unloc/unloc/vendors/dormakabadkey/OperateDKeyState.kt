package ai.unloc.unloc.vendors.dormakabadkey

import ai.unloc.unloc.statemachine.StateMachineEvent
import ai.unloc.unloc.statemachine.StateMachineState

/**
 * Runs the final DKey step. It asks the shared DeviceSession to operate, and on success it calls
 * onSuccessCallback and then moves to the done state. Each failure event maps to a DKey error
 * code, and a stopped event causes no transition. Unlike GetTokenDKeyState, onStart schedules no
 * timeout.
 */
class OperateDKeyState(name: String, deviceSession: DeviceSession, onSuccessCallback: Runnable?): StateMachineState(name, name) {
    private var deviceSession = deviceSession
    private var onSuccessCallback: Runnable? = onSuccessCallback

    override fun onStart() {
        deviceSession.operate()
    }

    override fun onEvent(event: StateMachineEvent?) {
        if (event is DeviceSession.DidSucceedToOperateDeviceDKeyEvent) {
            // onSuccessCallback must not be null here. It runs before succeed(), so the operation
            // is reported before the machine reaches the done state.
            onSuccessCallback!!.run()
            succeed()
        } else if (event is DeviceSession.DidFailToOperateTimeoutDKeyEvent) {
            failOperation(DKeyErrorCodes.OperatingFailedTimeout.errorCode, "DidFailToOperateTimeoutDKeyEvent")
        } else if (event is DeviceSession.DidFailToOperateStoppedDKeyEvent) {
            // intentionally left blank
        } else if (event is DeviceSession.DidFailToOperateBatteryToLowDKeyEvent) {
            failOperation(DKeyErrorCodes.OperatingFailedBatteryToLow.errorCode, "DidFailToOperateBatteryToLowDKeyEvent")
        } else if (event is DeviceSession.DidFailToOperateFailureDKeyEvent) {
            failOperation(DKeyErrorCodes.OperatingFailed.errorCode, "DidFailToOperateFailureDKeyEvent")
        } else if (event is DeviceSession.DidFailToOperateFailureNotActivatedDKeyEvent) {
            failOperation(DKeyErrorCodes.OperatingFailedDeviceNotActivated.errorCode, "DidFailToOperateFailureNotActivatedDKeyEvent")
        } else if (event is DeviceSession.DidFailToOperateFailureInvalidDataDKeyEvent) {
            failOperation(DKeyErrorCodes.OperatingFailedInvalidData.errorCode, "operatingFailedInvalidData")
        }
        else {
            // Any event not matched above, including a token event, is treated as unexpected.
            unexpectedEvent(event)
        }
    }

    override fun onTimeout() {
        // A timeout clears the session and fails with the same code and message as
        // DidFailToOperateTimeoutDKeyEvent, so both paths report alike.
        deviceSession.clear()
        failOperation(DKeyErrorCodes.OperatingFailedTimeout.errorCode, "DidFailToOperateTimeoutDKeyEvent")
    }

    override fun onCancel() {
        // Cancel also clears the session, so a later operation starts with no leftover token or
        // session key.
        deviceSession.clear()
        cancel()
    }
}
