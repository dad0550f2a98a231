/*
 * Callback interface whose onChanged method receives a LockState value.
 */
package com.evvelix.mlbluetoothsdk;

import com.evvelix.mlbluetoothsdk.lockstate.LockState;

public interface LockStateInterface {
    void onChanged(LockState state);
}
