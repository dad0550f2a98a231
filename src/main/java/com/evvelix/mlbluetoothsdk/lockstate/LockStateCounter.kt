/*
 * Countdown that ticks once per second and does nothing on finish, leaving all behaviour to
 * subclasses' onTick.
 */
package com.evvelix.mlbluetoothsdk.lockstate

import android.os.CountDownTimer

abstract class LockStateCounter(millisInFuture: Long) : CountDownTimer(millisInFuture, ONE_SECOND) {
    companion object {
        const val ONE_SECOND = 1000L
    }

    override fun onFinish() {
        /* No-Op */
    }
}
