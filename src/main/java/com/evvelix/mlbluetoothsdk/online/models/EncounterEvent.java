package com.evvelix.mlbluetoothsdk.online.models;

/** One sighting of a device uploaded to telemetry. */
public class EncounterEvent {
  public String deviceIdentifier;
  public Double longitude;
  public Double latitude;
  public int batteryLevel;
  public String encounteredOn;
}
