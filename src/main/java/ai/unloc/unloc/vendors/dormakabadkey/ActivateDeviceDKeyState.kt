/*
 * Runs the activation step of a DKey operation as a state-machine state. On start it checks that
 * vendor key data has arrived and holds the three required entries, then parses two of them to
 * Long and asks the shared DeviceSession to activate the device. The session answers
 * asynchronously by pushing events, which onEvent turns into success or a failure code. A timeout
 * or cancel clears the session.
 */
package ai.unloc.unloc.vendors.dormakabadkey

import ai.unloc.unloc.statemachine.StateMachineEvent
import ai.unloc.unloc.statemachine.StateMachineState

class ActivateDeviceDKeyState(name: String, private val deviceSession: DeviceSession): StateMachineState(name, name) {

    private var dkeyDeviceId: Long? = null
    private var dKeyPartnerKeyId: Long? = null

    override fun onCancel() {
        deviceSession.clear()
        dkeyDeviceId = null
        dKeyPartnerKeyId = null
        cancel()
    }

    override fun onEvent(event: StateMachineEvent?) {
        // A stopped result coming from the session during activation is ignored rather than passed
        // to unexpectedEvent.
        when (event) {
            is DeviceSession.DidFindActivatedDeviceDKeyEvent -> succeed()
            is DeviceSession.DidFailToActivateDeviceDKeyEvent -> failOperation(DKeyErrorCodes.ActivatingFailedToActivateDevice.errorCode, "activatingFailedToActivateDevice")
            is DeviceSession.DidFailToOperateStoppedDKeyEvent -> {
                // Ignore this event during activation.
            }
            else -> unexpectedEvent(event)
        }
    }

    override fun onStart() {
        // This is armed before any check. If it fires, onTimeout clears the session and fails with
        // ActivatingFailedTimeout.
        scheduleTimeout(20000)
        if(stateMachine.hasVendorKeyDataError() || !stateMachine.hasReceivedVendorKeyData()) {
            failOperation(DKeyErrorCodes.ActivatingFailedInvalidData.errorCode, "activatingFailedInvalidData")
            return
        }
        val vendorKeyData =  stateMachine.getVendorKeyData()
        if(!vendorKeyData.containsKey("lockSerialNumber") || !vendorKeyData.containsKey("partnerToken") || !vendorKeyData.containsKey("dormakabaKeyId")) {
            failOperation(DKeyErrorCodes.ActivatingFailedInvalidData.errorCode, "activatingFailedInvalidData")
            return
        }
        vendorKeyData.toString()

        // A value that is not a String, or is not a decimal number, throws here instead of
        // reaching failOperation. For example, "12345" parses to 12345.
        dkeyDeviceId = (vendorKeyData["lockSerialNumber"] as String).toLong()
        dKeyPartnerKeyId = (vendorKeyData["dormakabaKeyId"] as String).toLong()
        if(dkeyDeviceId == null || dKeyPartnerKeyId == null) {
            failOperation(DKeyErrorCodes.ActivatingFailedInvalidData.errorCode, "activatingFailedInvalidData")
        }
        // The session pushes its result through this state machine, so it must be set before
        // activateDevice or the result event is lost.
        deviceSession.setStateMachine(stateMachine)
        deviceSession.activateDevice(dkeyDeviceId!!, dKeyPartnerKeyId!!)
    }

    override fun onTimeout() {
        deviceSession.clear()
        failOperation(DKeyErrorCodes.ActivatingFailedTimeout.errorCode, "activatingFailedTimeout")
    }
}
