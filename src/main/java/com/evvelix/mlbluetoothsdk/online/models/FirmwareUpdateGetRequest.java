/*
 * Gson model for requesting firmware update data for a device identifier and firmware version,
 * with a memory map flag.
 */
package com.evvelix.mlbluetoothsdk.online.models;

import com.google.gson.annotations.SerializedName;

public class FirmwareUpdateGetRequest {
  @SerializedName("deviceIdentifier")
  public String deviceIdentifier;

  @SerializedName("firmwareVersion")
  public int firmwareVersion;

  public boolean returnMemoryMap;
}
