/*
 * Holds a GATT callback, connection and characteristic, and when AsyncJob runs it as a background
 * job, hands all three to GattCallback.processCharacteristic.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.evvelix.mlbluetoothsdk.utility.AsyncJob;

public final class GattBackgroundJob implements AsyncJob.OnBackgroundJob {
  public final GattCallback callback;
  public final BluetoothGatt gatt;
  public final BluetoothGattCharacteristic characteristic;


  public GattBackgroundJob(final GattCallback callback, 
		final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
    this.callback = callback;
    this.gatt = gatt;
    this.characteristic = characteristic;
  }

  @Override
  public final void doOnBackground() {
    // The fields are passed on exactly as given to the constructor; nothing here checks them for
    // null.
    GattCallback.processCharacteristic(callback, gatt, characteristic);
  }

}
