/*
 * Scans for DKey locks through DkeyService, reports each sighting to the base adapter as a
 * "dkey:<id>" detection string, and reports the device lost after 20 s without a new sighting.
 * Sightings from both scan callbacks go through the private deviceFound, which also restarts a
 * per-device Timer. Timers fire on their own threads, so the timer map is locked on itself and
 * expiry work is posted back to the looper. createStateMachine builds a fresh chain of states per
 * operation: await key data, activate, await operate, get token, get session key, operate. All
 * DKey states share one DeviceSession, and every failure or cancel leads to the done state.
 */
package ai.unloc.unloc.vendors.dormakabadkey

import ai.unloc.unloc.bluetooth.Ble
import ai.unloc.unloc.statemachine.StateMachine
import ai.unloc.unloc.statemachine.StateMachineUsdkVendorAdapter
import ai.unloc.unloc.statemachine.special.StateMachineAwaitOperateState
import ai.unloc.unloc.statemachine.special.StateMachineAwaitVendorKeyDataState
import ai.unloc.unloc.statemachine.special.StateMachineDoneState
import ai.unloc.unloc.usdk.UsdkKey
import ai.unloc.unloc.usdk.impl.UsdkKeyParser

import android.os.Handler
import android.os.Looper

import com.dalvora.sweblelocksystem.dkeysdk.sdk.api.DkeyService
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.ScanListener
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ActivatedDevice
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ScannedDevice

import io.flutter.plugins.firebase.messaging.ContextHolder

import java.util.Timer
import java.util.TimerTask

class DormakabaDKeyStateMachineUsdkVendorAdapter(looper: Looper, ble:Ble):
    StateMachineUsdkVendorAdapter("DormakabaDkey", looper, ble), ScanListener {
    /**
     * Kept for two uses: it is passed to each StateMachine, and timer expiries are posted to it so
     * handleDeviceLost runs on the looper thread.
     */
    private var looper = looper
    private val debugVerbose = true
    val tag = "DKeyVendorAdapter"
    /**
     * Maps a detection string to its pending lost-timeout Timer, with at most one per id; it is
     * read and written only inside synchronized blocks on this map.
     */
    private val dKeyDeviceIdDetectedTimeout: MutableMap<String, Timer> = HashMap()

    /**
     * For example, device id 1234 becomes "dkey:1234"; getPreoperateKey builds the same form so
     * keys and detections match.
     */
    private fun detectionStringFromDKeyDeviceId(dKeyDeviceId: String) = "dkey:${dKeyDeviceId}"

    /**
     * Returns false and logs when initialization throws an Error, and returns true otherwise.
     */
    private fun setupSdk(): Boolean {
        try {
            DkeyService.initialize(ContextHolder.getApplicationContext(), "ai.unloc.unloc")
            return true
        } catch (err: Error) {
            log(tag, "Error $err")
            return false
        }
    }

    /**
     * The scan uses this adapter as its ScanListener, so results arrive in activatedDeviceFound,
     * deviceFound and onScanFailed.
     */
    override fun startDetector() {
        setupSdk()
        DkeyService.getInitializedInstance().scanForDevices(this)
    }

    override fun stopDetector() {
        DkeyService.getInitializedInstance().stopScanForDevices()
        // Cancelling and clearing every pending timer under the lock means no lost report fires
        // after the detector stops.
        synchronized(dKeyDeviceIdDetectedTimeout) {
            dKeyDeviceIdDetectedTimeout.values.forEach { it.cancel() }
            dKeyDeviceIdDetectedTimeout.clear()
        }
    }

    override fun onScanFinished() {
    }

    /**
     * Activated devices are reported the same way as scanned ones, keyed only by deviceId.
     */
    override fun activatedDeviceFound(activatedDevice: ActivatedDevice, rssi: Int) {
        log(tag, "activatedDeviceFound ${activatedDevice.deviceId} rssi: $rssi")
        deviceFound(detectionStringFromDKeyDeviceId(activatedDevice.deviceId.toString()), rssi)
    }

    override fun deviceFound(scannedDevice: ScannedDevice?, rssi: Int) {
        // A null scan result is ignored.
        scannedDevice?.let {
            log(tag, "Scanner found device ${it.deviceId}")
            deviceFound(detectionStringFromDKeyDeviceId(it.deviceId.toString()), rssi)
        }
    }

    override fun extractBattery(key: UsdkKey?, map: Map<Int, ByteArray>?): Double {
        TODO("Not yet implemented")
    }

    override fun createStateMachine(
        key: UsdkKey?,
        operateCallback: Runnable?,
        doneState: StateMachineDoneState?
    ): StateMachine {
        // A fresh session per state machine keeps the token and session key of one operation away
        // from any other.
        val deviceSession = DeviceSession()

        val connectState = StateMachineAwaitVendorKeyDataState()
        val operateState = StateMachineAwaitOperateState()

        val activateDKeyState = ActivateDeviceDKeyState("activateDKeyState", deviceSession)
        val getTokenState = GetTokenDKeyState("getTokenDKeyState", deviceSession)
        val getSessionKeyState = GetSessionKeyDKeyState("getSessionKeyDKeyState", deviceSession)
        val operateDKeyState = OperateDKeyState("operateDKeyState", deviceSession, operateCallback)

        // Each state moves forward on success; fail and cancel always jump straight to doneState.
        connectState.connectSucceedState(activateDKeyState)
        connectState.connectFailState(doneState)
        connectState.connectCancelState(doneState)

        activateDKeyState.connectSucceedState(operateState)
        activateDKeyState.connectFailState(doneState)
        activateDKeyState.connectCancelState(doneState)

        operateState.connectSucceedState(getTokenState)
        operateState.connectFailState(doneState)
        operateState.connectCancelState(doneState)

        getTokenState.connectSucceedState(getSessionKeyState)
        getTokenState.connectFailState(doneState)
        getTokenState.connectCancelState(doneState)

        getSessionKeyState.connectSucceedState(operateDKeyState)
        getSessionKeyState.connectFailState(doneState)
        getSessionKeyState.connectCancelState(doneState)

        operateDKeyState.connectSucceedState(doneState)
        operateDKeyState.connectFailState(doneState)
        operateDKeyState.connectCancelState(doneState)

        // Progress numbers follow the order the states run, from 0 for connect to 6 for done.
        connectState.setProgress(0)
        activateDKeyState.setProgress(1)
        operateState.setProgress(2)
        getTokenState.setProgress(3)
        getSessionKeyState.setProgress(4)
        operateDKeyState.setProgress(5)
        doneState?.setProgress(6)

        // key must not be null, since key!!.id throws otherwise.
        return StateMachine(
            "dkey",
            key!!.id,
            debugVerbose,
            looper,
            connectState,
            listOf(activateDKeyState, operateState, getTokenState, getSessionKeyState, operateDKeyState),
            doneState
        )
    }

    override fun parseVendorDeviceId(deviceId: String?, manufacturerSpecificData: Map<Int, ByteArray>?): String {
        TODO("Not yet implemented")
    }

    override fun getPreoperateKey(key: UsdkKey?): String? {
        // Returns "dkey:" plus lockSerialNumber, so "ABC" gives "dkey:ABC", or null when the
        // vendor data or the field is absent; the field must be a String or the cast throws.
        val vendorData = UsdkKeyParser.parseVendorKeyData(key)
        if (vendorData != null && vendorData["lockSerialNumber"] != null) {
            return detectionStringFromDKeyDeviceId(vendorData["lockSerialNumber"] as String)
        }
        return null
    }

    private fun deviceFound(id: String, rssi: Int) {
        // Every sighting is reported, even for devices with no keys.
        handleDeviceDetected(null, id, rssi)

        val keys = getKeysForDevice(id)
        // Devices without keys get no lost timer, so they are never reported lost from here.
        if (keys.isEmpty()) {
            return
        }

        // Restart the detection timeout; the device counts as lost after 20 s without a sighting
        synchronized(dKeyDeviceIdDetectedTimeout) {
        if (dKeyDeviceIdDetectedTimeout.containsKey(id)) {
            // Cancelling the old timer restarts the 20 s window on each sighting.
            dKeyDeviceIdDetectedTimeout[id]?.cancel()
        }
        // java.util.Timer runs its task on its own background thread, so the task posts its work
        // to the looper.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling the one-shot Timer ends its background thread.
                timer.cancel()
                Handler(looper).post {
                    synchronized(dKeyDeviceIdDetectedTimeout) {
                        // The identity check makes a stale expiry do nothing, whether a newer
                        // sighting replaced this timer or stopDetector cleared the map before the
                        // posted block ran.
                        if (dKeyDeviceIdDetectedTimeout[id] !== timer) return@post
                        dKeyDeviceIdDetectedTimeout.remove(id)
                    }
                    // Runs outside the lock, so the base class handler never holds the map.
                    handleDeviceLost(id)
                }
            }
        }, (20 * 1000L))
        // The timer is stored under the same lock the expiry checks, so the expiry sees either
        // this timer or a later one.
        dKeyDeviceIdDetectedTimeout[id] = timer
        }
    }

    override fun onScanFailed(errorCode: Int) {
        log(tag, "onScanFailed $errorCode")
    }

    /**
     * The adapter offers detection and unlock only, never lock, and it does not report device ids.
     */
    override fun supportsUnlock(): Boolean {
        return true
    }

    override fun supportsLock(): Boolean {
        return false
    }

    override fun supportsDetect(): Boolean {
        return true
    }

    override fun shouldReportDeviceId(): Boolean {
        return false
    }
}
