/*
 * Bridges the DKey SDK's listener callbacks to events on a StateMachine, and holds the
 * per-operation device and credential state between them. A caller sets the state machine and then
 * calls activateDevice, which finds or adds the device in the SDK's activated list and pushes a
 * found or failed event. Next, unlock registers this object with the device, and the SDK's
 * credentialsRequired callback stores the token and handler. Once sessionKey is set, operate sends
 * the credentials, and onFinished maps the ConnectionResult to an event. The event classes carry
 * no data, so receivers match them by type.
 */
package ai.unloc.unloc.vendors.dormakabadkey

import ai.unloc.unloc.statemachine.StateMachine
import ai.unloc.unloc.statemachine.StateMachineEvent

import com.dalvora.sweblelocksystem.dkeysdk.sdk.api.DkeyService
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.BasicUnlockListener
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.DkeyDataListener
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.KeyCredentialsListener
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ActivatedDevice
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ConnectionResult
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.CredentialsHandler
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.DeviceState

class DeviceSession: BasicUnlockListener, KeyCredentialsListener, DkeyDataListener {
    private val tag = "DKeyDeviceSession"

    private var deviceStateMachine: StateMachine? = null
    private var deviceIdToConnectTo: Long? = null
    private var deviceIdToConnectToHexString: String? = null
    private var dKeyPartnerKeyId: Long? = null
    private var deviceToOperate: ActivatedDevice? = null
    /**
     * This is public so callers can read the token received in credentialsRequired.
     */
    var token: String? = null
    private var credentialsHandler: CredentialsHandler? = null
    /**
     * Callers must assign this before operate, which sends it through credentialsHandler.
     */
    var sessionKey: String? = null
    private var didSucceedOperate = false

    // DKeySdk listener functions
    override fun credentialsRequired(token: String?, credentialsHandler: CredentialsHandler?) {
        "credentialsRequired $token"
        // A null token pushes the invalid-token event and leaves any earlier token and handler in
        // place.
        if(token == null) {
            didFailGetTokenInvalidToken()
            return
        }
        this.token = token
        this.credentialsHandler = credentialsHandler
        // Inform waiting state machine that token is avaialble
        didGetToken()
    }

    override fun onDeviceStateChanged(deviceState: DeviceState?) {
        "onDeviceStateChanged $deviceState"
    }

    override fun onFinished(connectionResult: ConnectionResult) {
        "onFinished $connectionResult"

        when(connectionResult) {
            ConnectionResult.SUCCESS -> {
                didSucceedOperate = true
                didSucceedToOperateDevice()
            } // The operation finished successfully
            ConnectionResult.TIMEOUT -> didFailToOperateTimeout()
            ConnectionResult.STOPPED -> didFailToOperateStopped()
            ConnectionResult.BATTERY_TOO_LOW -> didFailToOperateBatteryToLow()
            ConnectionResult.FAILURE -> didFailToOperateFailure()
            ConnectionResult.FAILURE_NOT_ACTIVATED -> didFailToOperateFailureNotActivated()
            else -> didFailToOperateUnknown()
        }
    }

    override fun onPasswordRequired() { }

    override fun onUnlocked(timeout: Int) {
        "onUnlocked $timeout"

    }

    override fun relayDkeyData(data: String?) {
        "relayDkeyData $data"
        // Null data is dropped, and nothing is forwarded while no state machine is attached.
        data?.let { deviceStateMachine?.sendMetaVendorForwardData(it) }
    }

    /**
     * Set the state machine that receives this session's events
     */
    fun setStateMachine(stateMachine: StateMachine) {
        deviceStateMachine = stateMachine
    }

    fun activateDevice(deviceIdToConnectTo: Long, dKeyPartnerKeyId: Long) {
        this.deviceIdToConnectTo = deviceIdToConnectTo
        // addDevice receives the id as lowercase hex, for example 4660 becomes "1234", while the
        // activated list is matched on the Long deviceId.
        this.deviceIdToConnectToHexString = deviceIdToConnectTo.toString(16)
        this.dKeyPartnerKeyId = dKeyPartnerKeyId
        if(this.deviceIdToConnectTo == null || this.deviceIdToConnectToHexString == null || this.dKeyPartnerKeyId == null) {
            didFailToActivateDevice()
        }
        val dkeyService = DkeyService.getInitializedInstance()

        // The device is added only when it is not already among the SDK's activated devices.
        val devicesWithTemporaryAccess = dkeyService.activatedDevices.devices.filter { d ->
            d.deviceId == this.deviceIdToConnectTo
        }

        if(devicesWithTemporaryAccess.isEmpty()) {
            // Activate device
            dkeyService.addDevice(deviceIdToConnectToHexString, this.dKeyPartnerKeyId!!)
        }
        // The list is read again after a possible addDevice. Still finding no match is reported as
        // an activation failure.
        val devices = dkeyService.activatedDevices.devices.filter { d : ActivatedDevice ->
            d.deviceId == this.deviceIdToConnectTo
        }

        if (devices.isEmpty()) {
            didFailToActivateDevice()
            return
        }
        // If several entries share the id, the first one is used.
        deviceToOperate = devices.get(0)
        // Registering here lets relayDkeyData forward the SDK's data to the state machine from now
        // on.
        dkeyService.addDkeyDataListener(this)
        didFindActivatedDevice()
    }

    fun operate() {
        didSucceedOperate = false
        // The handler exists only after credentialsRequired has succeeded, so operate must follow
        // unlock and the token callback.
        if(credentialsHandler == null || sessionKey == null) {
            didFailGetTokenInvalidData()
            return
        }
        credentialsHandler!!.sendCredentials(sessionKey, null)
    }

    fun unlock() {
        // With no activated device, the invalid-data event is pushed and the two safe calls below
        // do nothing.
        if(deviceToOperate == null) {
            didFailGetTokenInvalidData()
        }
        deviceToOperate?.setKeyCredentialsListener(this)
        deviceToOperate?.basicUnlock(this)
    }

    fun clear() {
        // The device is stopped before its reference is dropped. deviceStateMachine is not reset
        // here, so it stays attached.
        deviceToOperate?.stop()
        deviceIdToConnectTo = null
        deviceIdToConnectToHexString = null
        dKeyPartnerKeyId = null
        deviceToOperate = null
        token = null
        credentialsHandler = null
        sessionKey = null
        didSucceedOperate = false
    }

    // Events
    class DidGetTokenDKeyEvent:StateMachineEvent
    class DidFailToActivateDeviceDKeyEvent: StateMachineEvent
    class DidFindActivatedDeviceDKeyEvent: StateMachineEvent
    class DidFailGetTokenInvalidDataDKeyEvent: StateMachineEvent
    class DidFailGetTokenInvalidTokenDKeyEvent: StateMachineEvent
    class DidSucceedToOperateDeviceDKeyEvent: StateMachineEvent
    class DidFailToOperateTimeoutDKeyEvent: StateMachineEvent
    class DidFailToOperateStoppedDKeyEvent: StateMachineEvent
    class DidFailToOperateBatteryToLowDKeyEvent: StateMachineEvent
    class DidFailToOperateFailureDKeyEvent: StateMachineEvent
    class DidFailToOperateFailureNotActivatedDKeyEvent: StateMachineEvent
    class DidFailToOperateFailureInvalidDataDKeyEvent: StateMachineEvent
    class DidFailToOperateFailureUnknownDKeyEvent: StateMachineEvent

    // Event push
    private fun didGetToken() {
        // Token, found and invalid-data events push without detaching, so the same state machine
        // keeps receiving later callbacks.
        deviceStateMachine?.pushEvent(DidGetTokenDKeyEvent())
    }
    private fun didSucceedToOperateDevice() {
        deviceStateMachine?.pushEvent(DidSucceedToOperateDeviceDKeyEvent())
    }
    /**
     * Operate and activation failures push their event and then detach the state machine. Later
     * SDK callbacks for this session reach no one until setStateMachine is called again.
     */
    private fun didFailToOperateTimeout() {
        deviceStateMachine?.let {
            it.pushEvent(DidFailToOperateTimeoutDKeyEvent())
            deviceStateMachine = null // Unset device state machine
        }
    }
    private fun didFailGetTokenInvalidToken() {
        deviceStateMachine?.pushEvent(DidFailGetTokenInvalidTokenDKeyEvent())
    }
    private fun didFailToOperateStopped() {
        deviceStateMachine?.let {
            it.pushEvent(DidFailToOperateStoppedDKeyEvent())
            deviceStateMachine = null // Unset device state machine
        }
    }
    private fun didFindActivatedDevice() {
        deviceStateMachine?.pushEvent(DidFindActivatedDeviceDKeyEvent())
    }
    private fun didFailToActivateDevice() {
        deviceStateMachine?.let {
            it.pushEvent(DidFailToActivateDeviceDKeyEvent())
            deviceStateMachine = null // Unset device state machine
        }
    }
    private fun didFailToOperateFailureNotActivated() {
        deviceStateMachine?.let {
            it.pushEvent(DidFailToOperateFailureNotActivatedDKeyEvent())
            deviceStateMachine = null // Unset device state machine
        }
    }
    private fun didFailGetTokenInvalidData() {
        deviceStateMachine?.pushEvent(DidFailGetTokenInvalidDataDKeyEvent())
    }
    private fun didFailToOperateFailure() {
        deviceStateMachine?.let {
            it.pushEvent(DidFailToOperateFailureDKeyEvent())
            deviceStateMachine = null // Unset device state machine
        }
    }
    private fun didFailToOperateBatteryToLow() {
        deviceStateMachine?.let {
            it.pushEvent(DidFailToOperateBatteryToLowDKeyEvent())
            deviceStateMachine = null // Unset device state machine
        }
    }
    private fun didFailToOperateUnknown() {
        deviceStateMachine?.let {
            it.pushEvent(DidFailToOperateFailureUnknownDKeyEvent())
            deviceStateMachine = null // Unset device state machine
        }
    }
}
