/*
 * Read-only snapshot of a lock's visibility, both mechanism states and the keypad flag, with
 * equality and hashing based on all four fields.
 */
package com.evvelix.mlbluetoothsdk.lockstate

class LockState(
    val visibility: Visibility,
    val primary: MechanismState,
    val secondary: MechanismState,
    val keypadActive: Boolean
) {
    val isVisible: Boolean
        get() = visibility == Visibility.Visible

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so a subclass instance never equals a LockState.
        if (javaClass != other?.javaClass) return false

        other as LockState

        if (visibility != other.visibility) return false
        if (primary != other.primary) return false
        if (secondary != other.secondary) return false
        return keypadActive == other.keypadActive
    }

    override fun hashCode(): Int {
        var result = visibility.hashCode()
        // Fields are combined with the usual multiplier 31, so states that are equal also hash
        // equally.
        result = 31 * result + primary.hashCode()
        result = 31 * result + secondary.hashCode()
        result = 31 * result + keypadActive.hashCode()
        return result
    }
}
