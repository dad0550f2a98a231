/*
 * Whether the product is currently seen; resetVisibility restarts the lock state's visibility
 * timer.
 */
package com.evvelix.mlbluetoothsdk.lockstate

import com.evvelix.mlbluetoothsdk.MLProduct

/**
 * @hide
 */
enum class Visibility {
    Visible,
    Unknown;

    companion object {
        @JvmStatic
        fun resetVisibility(product: MLProduct) {
            product.lockState.resetVisibilityTimer()
        }
    }
}
