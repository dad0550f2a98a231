/*
 * Asks the shared DeviceSession to unlock and then waits for its events. A DidGetTokenDKeyEvent
 * leads to the session key state, and each failure event maps to its own DKey error code. If no
 * outcome arrives within 20 s, the session is cleared and the state fails.
 */
package ai.unloc.unloc.vendors.dormakabadkey

import ai.unloc.unloc.statemachine.StateMachineEvent
import ai.unloc.unloc.statemachine.StateMachineState

class GetTokenDKeyState(name: String, deviceSession: DeviceSession):
    StateMachineState(name, name) {
    private var deviceSession = deviceSession


    override fun onStart() {
        // The timeout is scheduled before unlock starts, so a session that never answers still
        // fails after 20000 ms.
        scheduleTimeout(20 * 1000) // 20s
        deviceSession.unlock()
    }

    override fun onEvent(event: StateMachineEvent?) {
        if (event is DeviceSession.DidGetTokenDKeyEvent) {
            // Success carries no data here; the state just advances to GetSessionKeyDKeyState.
            succeed()
        } else if (event is DeviceSession.DidFailGetTokenInvalidDataDKeyEvent) {
            failOperation(DKeyErrorCodes.GetTokenFailedInvalidData.errorCode, "getTokenFailedInvalidData")
        } else if (event is DeviceSession.DidFailGetTokenInvalidTokenDKeyEvent) {
            failOperation(DKeyErrorCodes.GetTokenFailedInvalidToken.errorCode, "getTokenFailedInvalidToken")
        } else if (event is DeviceSession.DidFailToOperateFailureDKeyEvent) {
            failOperation(DKeyErrorCodes.OperatingFailed.errorCode, "DidFailToOperateFailureDKeyEvent")
        } else if (event is DeviceSession.DidFailToOperateTimeoutDKeyEvent) {
            failOperation(DKeyErrorCodes.OperatingFailedTimeout.errorCode, "DidFailToOperateTimeoutDKeyEvent")
        } else if (event is DeviceSession.DidFailToOperateStoppedDKeyEvent) {
            // intentionally left blank
        } else {
            // Any event not listed, other than the ignored stopped event, is treated as
            // unexpected.
            unexpectedEvent(event)
        }
    }

    override fun onTimeout() {
        // The session is cleared before failing, so no token survives a timed-out attempt.
        deviceSession.clear()
        failOperation(DKeyErrorCodes.GetTokenFailedTimeout.errorCode, "getTokenFailedTimeout")
    }


    override fun onCancel() {
        deviceSession.clear()
        cancel()
    }
}
