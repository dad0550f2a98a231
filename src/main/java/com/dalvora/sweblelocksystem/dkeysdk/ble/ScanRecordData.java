package com.dalvora.sweblelocksystem.dkeysdk.ble;

/**
 * The array is stored as given, not copied.
 */
public class ScanRecordData {
  byte[] data;
  String deviceName;

  public ScanRecordData(byte[] data, String deviceName) {
    this.data = data;
    this.deviceName = deviceName;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public byte[] getData() {
    return data;
  }

  // The names the lock system and packet codec use for the members above.
  public String getName() {
    return getDeviceName();
  }

  public byte[] getManufacturerData() {
    return getData();
  }
}
