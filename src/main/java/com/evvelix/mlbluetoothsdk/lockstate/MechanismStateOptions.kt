/*
 * Plain kind of each MechanismState, exposed through its value property.
 */
package com.evvelix.mlbluetoothsdk.lockstate

enum class MechanismStateOptions {
        Unknown,
        Locked,
        PendingUnlock,
        Open,
        Unlocked
}
