package com.evvelix.mlbluetoothsdk.lockstate

/**
 * The lock mechanisms a product may have; Secondary only where the product offers it.
 */
enum class MechanismOptions {
    Primary,
    Secondary
}
