package com.evvelix.mlbluetoothsdk.online.models;

/** One step of a firmware update: its place in the sequence and the command to write. */
public class FirmwareCommand {
  public int commandSequence;
  public String command;
}
