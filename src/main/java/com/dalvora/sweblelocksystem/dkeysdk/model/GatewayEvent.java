/*
 * Maps gateway events to their byte codes, which run from 0x00 to 0x0F, plus 0xFF for an unknown
 * status.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum GatewayEvent {

    GW_WIFI_CONFIG((byte) 0x00),
    GW_WIFI_AP((byte) 0x01),
    GW_WIFI_CONNECTED((byte) 0x02),
    GW_WIFI_NOT_CONNECTED((byte) 0x03),
    GW_TIME_FAIL((byte) 0x04),
    GW_TIME_OK((byte) 0x05),
    GW_DISCONNECTED((byte) 0x06),
    GW_CONNECTED((byte) 0x07),
    GW_CONNECT_FAILED((byte) 0x08),
    GW_DATA((byte) 0x09),
    GW_AT_INVALID((byte) 0x0A),
    GW_STARTUP((byte) 0x0B),
    GW_STARTUP_FAILED((byte) 0x0C),
    GW_AUTH_OK((byte) 0x0D),
    GW_AUTH_FAIL((byte) 0x0E),
    GW_WIFI_FAIL((byte) 0x0F),
    GW_STATUS_UNKNOWN((byte) 0xFF);

    private final byte code;

    GatewayEvent(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static GatewayEvent fromCode(byte code) {

        for (GatewayEvent event : values()) {
            if (event.getCode() == code) {
                return event;
            }
        }
        // Every byte outside 0x00 to 0x0F, for example 0x10, comes back as GW_STATUS_UNKNOWN,
        // exactly like 0xFF.
        return GW_STATUS_UNKNOWN;
    }
}
