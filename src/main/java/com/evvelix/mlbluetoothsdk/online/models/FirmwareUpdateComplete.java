/*
 * Gson model that reports a finished firmware update by pairing a device identifier with its
 * firmware version.
 */
package com.evvelix.mlbluetoothsdk.online.models;

import com.google.gson.annotations.SerializedName;

public class FirmwareUpdateComplete {
  @SerializedName("deviceIdentifier")
  public String deviceIdentifier;

  @SerializedName("firmwareVersion")
  public int firmwareVersion;
}
