/*
 * Tracks one lock mechanism's unlocked and open flags, a pending-unlock flag, a relock countdown
 * and a visibility value, and derives a MechanismState from them in build. Most changes go through
 * notifyStateChanged, which rebuilds the state and calls onChange only when it differs from the
 * cached mechanismState. Readings arrive through didStateChange, and each one restarts a 7-second
 * validity window that lets a Locked result fall back to Unknown. setUnlocked and resetValidity
 * post their timers to the looper from LockStateManager.timerThreads(), so timer callbacks change
 * these fields on that thread.
 */
package com.evvelix.mlbluetoothsdk.lockstate

import android.os.CountDownTimer
import android.os.Handler

/**
 * @hide
 */
class Mechanism {

    //////////////////////////////////////////////////////////////////////////////////////////////////

    data class UnlockedAndOpen(val unlocked: Boolean, val open: Boolean)

    var unlocked = false

    var open = false
        private set

    var countdown = 0
        private set

    /**
     * Only setting true notifies here; clearing it relies on failUnlock and setUnlocked calling
     * notifyStateChanged afterwards.
     */
    var pendingUnlock = false
        set(value) {
            field = value
            if (value) {
                notifyStateChanged()
            }
        }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    private var isValidState = false

    var mechanismState: MechanismState = MechanismState.Unknown
    internal var onChange: (MechanismState) -> Unit = {}
    /**
     * Every assignment rebuilds the state and may fire onChange, even if the value is unchanged.
     */
    internal var visibility: Visibility = Visibility.Unknown
        set(v) {
            field = v
            this.notifyStateChanged()
        }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates a mechanismState.
     *
     * @return When visible, the state follows the pending unlock, open and unlocked flags.
     * When the visibility is unknown, only a running unlock countdown is reported as
     * MechanismState.Unlocked; everything else becomes MechanismState.Unknown.
     */
    fun build(): MechanismState {
        return when (visibility) {
            Visibility.Unknown -> {
                if (unlocked && !open && countdown != 0) {
                    MechanismState.Unlocked(countdown)
                } else {
                    MechanismState.Unknown
                }
            }

            Visibility.Visible -> {
                // Order sets priority: pendingUnlock wins over open, and open wins over unlocked.
                // For example, visible with both flags false gives Locked only while isValidState
                // holds, and Unknown once the validity window has lapsed.
                when {
                    pendingUnlock -> {
                        MechanismState.PendingUnlock
                    }
                    open -> {
                        MechanismState.Open
                    }
                    unlocked && !open -> {
                        MechanismState.Unlocked(countdown)
                    }
                    !isValidState -> {
                        MechanismState.Unknown
                    }
                    unlocked.not() && open.not() -> {
                        MechanismState.Locked
                    }
                    else -> MechanismState.Unknown
                }
            }
        }
    }

    /**
     * @return If the state changed, return true.
     */
    internal fun didStateChange(
        newState: UnlockedAndOpen?,
        inBootloaderMode: Boolean = false
    ): Boolean {
        // A null reading means nothing was read; in bootloader mode the validity window is still
        // restarted.
        if (newState == null) {
            if (inBootloaderMode) {
                resetValidity()
            }
            return false
        }
        // Leaving the unlocked state, either by opening or by relocking, stops any running relock
        // countdown and zeroes it.
        if (unlocked && (newState.open || newState.unlocked.not())) {
            relockTimer?.cancel()
            countdown = 0
        }
        unlocked = newState.unlocked
        open = newState.open
        // Runs notifyStateChanged before the comparison below, so the cached mechanismState may
        // already hold the new value.
        resetValidity()
        return build().let {
            if (this.mechanismState != it) {
                this.mechanismState = it
                true
            } else {
                false
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    internal fun failUnlock() {
        pendingUnlock = false
        notifyStateChanged()
    }

    internal fun setUnlocked(relockDelay: Int) {
        pendingUnlock = false
        unlocked = true
        countdown = relockDelay
        notifyStateChanged()

        // A relockDelay of 0 or less leaves countdown at that value and starts no timer.
        if (relockDelay > 0) {
            relockTimer?.cancel()
            // The countdown is created inside the posted block, because CountDownTimer delivers
            // its callbacks through a Handler on the thread that creates it.
            Handler(LockStateManager.timerThreads().looper).post {
                startRelockCountdown()
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////

    private var lockStateCounter: LockStateCounter? = null
    private var relockTimer: CountDownTimer? = null

    private fun notifyStateChanged() {
        build().let {
            if (this.mechanismState != it) {
                this.mechanismState = it
                this.onChange(it)
            }
        }
    }

    private fun resetValidity() {
        isValidState = true
        notifyStateChanged()
        Handler(LockStateManager.timerThreads().looper).post {
            startValidityCounter()
        }
    }

    private fun startRelockCountdown() {
        // Trace with countdown 5: totalS and counter are 6, so the timer runs 6000 ms with 1000 ms
        // ticks.
        val totalS = 1 + countdown
        var counter = totalS
        val interval = 1000L
        val timer = object : CountDownTimer(interval * totalS, interval) {
            override fun onFinish() {}

            override fun onTick(millisUntilFinished: Long) {
                // The first tick only brings counter down to countdown, since 6 and 5 differ. Each
                // later tick finds them equal and lowers both by one.
                if (counter == countdown && countdown > 0) {
                    countdown -= 1
                }

                counter -= 1

                notifyStateChanged()

                // The timer cancels itself once countdown reaches 0, so it does not rely on
                // onFinish.
                if (countdown <= 0) {
                    cancel()
                }
            }
        }
        relockTimer = timer
        timer.start()
    }

    private fun startValidityCounter() {
        // Cancelling the previous counter keeps a single validity window, measured from the latest
        // reading.
        lockStateCounter?.cancel()
        lockStateCounter = object : LockStateCounter(7_000) {
            override fun onFinish() {}
            override fun onTick(millisUntilFinished: Long) {
                // Once at most 1000 ms remain, which is about six seconds after the reading, the
                // state is marked stale and rebuilt.
                if (millisUntilFinished <= 1000) {
                    isValidState = false
                    notifyStateChanged()
                }
            }
        }.also {
            it.start()
        }
    }

}
