/*
 * Callback interface reporting a peripheral's received data and connection-state changes, keyed by
 * address.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

public interface BleConfig {
  void onDataReceived(String peripheralDeviceAddress, byte[] data);
  void onConnectionStateChanged(String peripheralDeviceAddress, ConnectionState connectionState);
}
