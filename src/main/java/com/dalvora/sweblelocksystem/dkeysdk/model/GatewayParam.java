/*
 * Gives each gateway parameter its byte identifier, in groups 0x01 to 0x02, 0x10 to 0x15 and 0x20
 * to 0x2C.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum GatewayParam {

    GW_PARAM_B_VER((byte) 0x01),
    GW_PARAM_W_VER((byte) 0x02),
    GW_PARAM_SSID((byte) 0x10),
    GW_PARAM_PSK((byte) 0x11),
    GW_PARAM_HTTP_PASS((byte) 0x12),
    GW_PARAM_CERT_DATE((byte) 0x13),
    GW_PARAM_CONF_STATE((byte) 0x14),
    GW_PARAM_CONF_SSID((byte) 0x15),
    GW_PARAM_CERT_NAME((byte) 0x20),
    GW_PARAM_CERT((byte) 0x21),
    GW_PARAM_SRV_URL((byte) 0x22),

    GW_PARAM_SRV_USR((byte) 0x23),

    GW_PARAM_SRV_PSW((byte) 0x24),

    GW_PARAM_NTP1_URL((byte) 0x25),

    GW_PARAM_NTP2_URL((byte) 0x26),

    GW_PARAM_GSS_UPD((byte) 0x27),
    GW_PARAM_GAS1_UPD((byte) 0x28),
    GW_PARAM_GAS2_UPD((byte) 0x29),
    GW_PARAM_GAS3_UPD((byte) 0X2A),
    GW_PARAM_MMI_CONF((byte) 0X2B),

    /**
     * The enum has no reverse lookup, so it only turns a parameter into its byte; a received id
     * must be matched against getCode by the caller.
     */
    GW_PARAM_SRV_URL_2((byte) 0x2C);

    private final byte code;

    GatewayParam(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

}
