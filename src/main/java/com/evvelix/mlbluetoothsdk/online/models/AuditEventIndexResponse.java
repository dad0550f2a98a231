package com.evvelix.mlbluetoothsdk.online.models;

/** The latest audit event index the web API holds for a device. */
public class AuditEventIndexResponse {
  public int auditEventIndex;
}
