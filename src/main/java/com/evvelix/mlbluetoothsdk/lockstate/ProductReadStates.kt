/*
 * Reads a product's primary and secondary lock states and pushes each result into
 * product.lockState.update. A product in bootloader mode skips both reads and switches the lock
 * state to bootloader handling. The two callbacks share the local primaryReading and
 * isKeypadActive variables. As a result, the secondary callback sends whatever primary values the
 * primary callback has stored by then, which is null and false if it has not yet run.
 */
package com.evvelix.mlbluetoothsdk.lockstate

import com.evvelix.mlbluetoothsdk.MLProduct
import com.evvelix.mlbluetoothsdk.utility.Logger

/**
 * @hide
 */
internal class ProductReadStates {
    companion object {
        @JvmStatic
        fun read(product: MLProduct) {
            if (product.inBootLoaderMode) {
                product.lockState.transitionToBootloader()
                return
            }

            var primaryReading: Mechanism.UnlockedAndOpen? = null
            var isKeypadActive: Boolean = false

            var secondaryReading: Mechanism.UnlockedAndOpen? = null

            product.readPrimaryLockState { state, e ->
                if (e != null) {
                    Logger.debugException(e)
                    return@readPrimaryLockState
                }

                primaryReading = Mechanism.UnlockedAndOpen(
                    unlocked = state.isUnlocked,
                    open = state.isOpen
                )

                isKeypadActive = state.isKeypadActive

                // The first update carries no secondary reading.
                product.lockState.update(
                    primaryUpdate = primaryReading,
                    secondaryUpdate = null,
                    keypadActive = isKeypadActive
                )
            }

            product.readSecondaryLockState { state, e ->
                if (e != null) {
                    product.lockState.update(
                        primaryUpdate = primaryReading,
                        secondaryUpdate = null,
                        keypadActive = isKeypadActive
                    )
                    return@readSecondaryLockState
                }

                secondaryReading = Mechanism.UnlockedAndOpen(
                    unlocked = state.isUnlocked,
                    open = state.isOpen
                )

                product.lockState.update(
                    primaryUpdate = primaryReading,
                    secondaryUpdate = secondaryReading,
                    keypadActive = state.isKeypadActive
                )
            }
        }
    }
}
