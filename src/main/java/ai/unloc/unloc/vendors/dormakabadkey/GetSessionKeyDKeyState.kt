/*
 * Trades the token from the shared DeviceSession for a session key. onStart sends
 * {"dormakabaDKey": {"token": token}} as a vendor key data request, and onDataReceived stores the
 * returned "dormakabaDKeySessionKey" in the session for OperateDKeyState.
 */
package ai.unloc.unloc.vendors.dormakabadkey

import ai.unloc.unloc.statemachine.common.StateMachineVendorKeyArgumentsState

class GetSessionKeyDKeyState(name: String, deviceSession: DeviceSession):
    StateMachineVendorKeyArgumentsState(name, false)
{
    val tag = "GetSessionKeyDKeyState"
    private var deviceSession = deviceSession


    override fun onStart() {
        // The token must already be in the session; without it the state fails with invalid data
        // before sending anything.
        if (deviceSession.token == null) {
            failOperation(DKeyErrorCodes.GetSessionKeyFailedInvalidData.errorCode, "getSessionKeyFailedInvalidData")
            return
        }
        val dormakabaDKeyToken: MutableMap<String, Any> = hashMapOf(
            "token" to deviceSession.token!!
        )
        val vendorKeyData: MutableMap<String, Any> = hashMapOf(
            "dormakabaDKey" to dormakabaDKeyToken
        )
        stateMachine.sendVendorKeyDataArgumentsRequest(vendorKeyData)
    }

    override fun onCancel() {
        // Clearing the session on cancel keeps no partial token or key.
        deviceSession.clear()
        super.onCancel()
    }

    override fun onDataReceived(keyData: Map<String, Any>?) {
        log(tag, "Data Received: ${keyData?.keys}")
        val sessionKey = keyData?.get("dormakabaDKeySessionKey")
        if (sessionKey == null) {
            failOperation(DKeyErrorCodes.GetSessionKeyFailedInvalidData.errorCode, "getSessionKeyFailedInvalidData")
            return
        }

        // The value must be a String, or this cast throws.
        deviceSession.sessionKey = sessionKey as String
        succeed()
    }
}
