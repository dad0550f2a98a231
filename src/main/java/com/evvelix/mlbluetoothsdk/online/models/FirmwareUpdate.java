/*
 * Gson model of downloaded firmware update data: the commands to send to the lock in order.
 */
package com.evvelix.mlbluetoothsdk.online.models;

import com.google.gson.annotations.SerializedName;

public class FirmwareUpdate {
  @SerializedName("commands")
  public FirmwareCommand[] commands;
}
