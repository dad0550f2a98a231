package com.zallevo.mobile;

/** The server endpoint and the BLE service UUID the locks advertise. */
public interface TapkeyEnvironmentConfig extends TapkeyEndpointConfig {

    String getBleServiceUuid();
}
