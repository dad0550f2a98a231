/*
 * Lists a peripheral's connection states, each with a fixed integer code from 0 to 6 returned by
 * getValue.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

public enum ConnectionState {
  DISCONNECTED(0),
  DISCONNECTING(1),
  CONNECTING(2),
  CONNECTING_BUSY(3),
  CONNECTED_CONFIGURING(4),
  CONNECTED(5),
  REPAIR(6);

  private final int value;

  ConnectionState(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
