package com.evvelix.mlbluetoothsdk.online.models;

/** Credentials sent to authenticate against the web API. */
public class AuthRequest {
  public String license;
  public String password;
}
