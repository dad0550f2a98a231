/*
 * Closed set of derived mechanism states, where only Unlocked carries data (its countdown).
 * Equality is by kind, and for Unlocked also by countdown. Because of this, each countdown tick in
 * Mechanism produces an unequal state and triggers onChange.
 */
package com.evvelix.mlbluetoothsdk.lockstate

/**
 * @hide
 */
sealed class MechanismState {

    object Unknown : MechanismState() {
        override val value: MechanismStateOptions
            get() = MechanismStateOptions.Unknown
    }

    object Locked : MechanismState() {
        override val value: MechanismStateOptions
            get() = MechanismStateOptions.Locked
    }

    object PendingUnlock : MechanismState() {
        override val value: MechanismStateOptions
            get() = MechanismStateOptions.PendingUnlock
    }

    object Open : MechanismState() {
        override val value: MechanismStateOptions
            get() = MechanismStateOptions.Open
    }

    class Unlocked(val countdown: Int) : MechanismState() {
        override val value: MechanismStateOptions
            get() = MechanismStateOptions.Unlocked
    }

    /**
     * Returns 0 for every state except Unlocked.
     */
    fun countdown(): Int {
        return when (this) {
            is Unlocked -> countdown
            else -> 0
        }
    }

    abstract val value: MechanismStateOptions


    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        // Two Unlocked values are equal only with equal countdowns, so Unlocked(3) and Unlocked(2)
        // differ. Any other state compares by runtime class.
        if (this is Unlocked && other is Unlocked) {
            if (this.countdown == other.countdown) {
                return true
            }
        } else if (this !is Unlocked) {
            if (this.javaClass == other.javaClass) {
                return true
            }
        }

        return false
    }

    override fun hashCode(): Int {
        // Hashing by class alone keeps equal states, including Unlocked values with equal
        // countdowns, on equal hashes.
        return javaClass.hashCode()
    }

    override fun toString(): String {
        return if (this is Unlocked) {
            "${this::class.java.simpleName} countdown: $countdown"
        } else {
            this.javaClass.simpleName
        }
    }
}
