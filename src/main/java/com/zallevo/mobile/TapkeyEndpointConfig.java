package com.zallevo.mobile;

/** Where the server is: its base URI and the tenant (null: none). */
public interface TapkeyEndpointConfig {

    String getBaseUri();

    String getTenantId();
}
