package com.evvelix.mlbluetoothsdk.license;

/** One API's credentials from a licence token: its URL, licence and password, and its region (R). */
public class ApiAuthModel {
    public String Url;
    public String Li;
    public String Pw;
    public String R;
}
