/*
 * Tracks the primary and secondary mechanisms, the keypad flag and visibility, and sends a fresh
 * LockState snapshot to the port whenever any of them changes. Mechanism onChange callbacks,
 * update, transitionToBootloader and updateVisibility all notify through listener with value().
 * resetVisibilityTimer marks the lock Visible and restarts a countdown on a shared background
 * HandlerThread, which later drops visibility back to Unknown. An unlock takes effect only if
 * transitionPendingUnlocked is called before transitionUnlocked.
 */
package com.evvelix.mlbluetoothsdk.lockstate

import android.os.Handler
import android.os.HandlerThread
import androidx.core.util.Consumer
import com.evvelix.mlbluetoothsdk.LockStateInterface
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

class LockStateManager @JvmOverloads constructor(
    private val port: LockStateInterface,
    private val primaryMechanism: Mechanism = Mechanism(),
    private val secondaryMechanism: Mechanism = Mechanism()
) {
    private var keypadActive = false

    private var visibilityTimer: LockStateCounter? = null
    private var bootloaderReported = false


    private var visibility: Visibility = Visibility.Unknown
    private val listener: Consumer<LockState> = Consumer { lockState -> port.onChanged(lockState) }

    init {
        // Reports the starting state (Unknown visibility, keypad off) before the mechanism
        // callbacks are wired up.
        port.onChanged(value())

        primaryMechanism.onChange = {
            listener.accept(value())
        }

        secondaryMechanism.onChange = {
            listener.accept(value())
        }
    }

    private fun updateVisibility(visibility: Visibility) {
        // Both mechanisms always receive the new visibility, but the port is told only of a real
        // change, so repeated Visible resets stay silent.
        val isDifferent = visibility != this.visibility
        this.visibility = visibility
        primaryMechanism.visibility = visibility
        secondaryMechanism.visibility = visibility

        if (isDifferent) {
            listener.accept(value())
        }
    }

    internal fun resetVisibilityTimer() {
        // Posted to the shared timer thread, so the countdown is built, cancelled and started
        // there, in order with other resets.
        Handler(timerThreads().looper)
            .post(object : Runnable {
                override fun run() {
                    if (visibilityTimer == null) {
                        // Built once and then reused; it runs for TIME_OUT * 1000 = 7000 ms and
                        // ticks every second.
                        visibilityTimer = object : LockStateCounter(TIME_OUT * 1000.toLong()) {
                            override fun onTick(millisUntilFinished: Long) {
                                // Ticks land about a second apart, so the last tick at or under
                                // 1000 ms left sets Unknown about six seconds after a reset;
                                // onFinish does nothing.
                                if (millisUntilFinished <= 1000) {
                                    updateVisibility(Visibility.Unknown)
                                }
                            }
                        }
                    }
                    // Cancelling first stops an earlier countdown from dropping visibility after
                    // this reset.
                    visibilityTimer!!.cancel()
                    updateVisibility(Visibility.Visible)
                    if (visibilityTimer == null) {
                        visibilityTimer = object : LockStateCounter(TIME_OUT * 1000.toLong()) {
                            override fun onTick(millisUntilFinished: Long) {
                                if (millisUntilFinished <= 1000) {
                                    updateVisibility(Visibility.Unknown)
                                }
                            }
                        }
                    }
                    // Each reset restarts the full duration, so frequent resets keep the lock
                    // Visible.
                    visibilityTimer!!.start()
                }
            })
    }


    override fun toString(): String {
        return "KeypadActive: $keypadActive Visibility: $visibility Primary: ${primaryMechanism.mechanismState} Secondary: ${secondaryMechanism.mechanismState}"
    }

    /**
     * Fails the pending unlock of the provided mechanism.
     * @param which The mechanism to fail the unlock for.
     */
    fun transitionCancelPendingUnlock(which: MechanismOptions) {
        // Any option other than Primary selects the secondary mechanism.
        val mechanism = if (which == MechanismOptions.Primary) primaryMechanism else secondaryMechanism
        mechanism.failUnlock()
    }

    /**
     * Marks the provided lock mechanism as pending unlock.
     * @param which The mechanism to start unlocking.
     */
    fun transitionPendingUnlocked(which: MechanismOptions) {
        if (which == MechanismOptions.Primary) {
            primaryMechanism.pendingUnlock = true
        } else {
            secondaryMechanism.pendingUnlock = true
        }
    }

    internal fun transitionToBootloader() {
        // Only the first bootloader report after an update notifies the port; both mechanisms
        // still receive the null state every time.
        val shouldNotify = !bootloaderReported
        primaryMechanism.didStateChange(null, true)
        secondaryMechanism.didStateChange(null, true)

        bootloaderReported = true

        if (shouldNotify) {
            listener.accept(value())
        }
    }

    /**
     * Transitions the specified mechanism to the unlocked state if an unlock is pending for it.
     * @param which The mechanism to unlock.
     */
    fun transitionUnlocked(which: MechanismOptions, relockDelay: Int) {
        // Ignored unless transitionPendingUnlocked marked this mechanism first.
        if (which == MechanismOptions.Primary) {
            if (primaryMechanism.pendingUnlock) {
                primaryMechanism.setUnlocked(relockDelay)
            }
        } else {
            if (secondaryMechanism.pendingUnlock) {
                secondaryMechanism.setUnlocked(relockDelay)
            }
        }
    }

    internal fun update(
        primaryUpdate: Mechanism.UnlockedAndOpen?,
        secondaryUpdate: Mechanism.UnlockedAndOpen?,
        keypadActive: Boolean
    ) {
        val keypadHasChanged = this.keypadActive != keypadActive
        this.keypadActive = keypadActive

        val primaryHasChanged = primaryMechanism.didStateChange(primaryUpdate)
        val secondaryHasChanged = secondaryMechanism.didStateChange(secondaryUpdate)

        // Clearing the flag lets the next transitionToBootloader notify again.
        bootloaderReported = false

        // One notification covers any combination of changes.
        if (keypadHasChanged || primaryHasChanged || secondaryHasChanged) {
            listener.accept(value())
        }
    }

    fun value(): LockState {
        return LockState(visibility, primaryMechanism.mechanismState, secondaryMechanism.mechanismState, keypadActive)
    }

    companion object {
        const val TIME_OUT = 7
        private var timerThread: HandlerThread? = null
        @JvmStatic
        fun timerThreads(): HandlerThread {
            // Created on first use and created again if the thread is no longer alive; every
            // manager shares it.
            if (timerThread == null || !timerThread!!.isAlive) {
                timerThread = HandlerThread("LockStateTimers")
                timerThread!!.start()
            }
            return timerThread!!
        }
    }
}
