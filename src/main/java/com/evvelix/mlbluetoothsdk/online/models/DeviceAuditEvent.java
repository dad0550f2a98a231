package com.evvelix.mlbluetoothsdk.online.models;

/** One audit event uploaded for a device; the data is Base64. */
public class DeviceAuditEvent {
  public int firmwareCounter;
  public int deviceLogCounter;
  public int auditEventType;
  public int auditEventDataLength;
  public String auditEventData;
}
