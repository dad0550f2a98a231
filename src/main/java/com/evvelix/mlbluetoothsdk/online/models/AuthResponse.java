package com.evvelix.mlbluetoothsdk.online.models;

/** The web API's answer to an AuthRequest: a token and its expiry (see DateUtility). */
public class AuthResponse {
  public String apiToken;
  public String tokenExpires;
}
