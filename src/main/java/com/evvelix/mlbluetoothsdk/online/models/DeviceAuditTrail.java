package com.evvelix.mlbluetoothsdk.online.models;

/** A batch of a device's audit events uploaded to telemetry. */
public class DeviceAuditTrail {
  public String deviceIdentifier;
  public int firstEventIndex;
  public DeviceAuditEvent[] deviceAuditEvents;
}
