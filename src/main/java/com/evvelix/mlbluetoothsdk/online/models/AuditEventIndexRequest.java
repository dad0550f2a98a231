package com.evvelix.mlbluetoothsdk.online.models;

/** Asks the web API for a device's latest uploaded audit event index. */
public class AuditEventIndexRequest {
  public String deviceIdentifier;
}
