/*
 * Lists every packet type code with the authentication level it needs and whether it may be split
 * into continuation chunks. Codes sent and received share one table. Some codes appear more than
 * once for layouts that differ by protocol version. fromCodeAndLength resolves those by
 * declaration order plus skip thresholds on its second argument. Reordering the constants changes
 * which variant a shared code resolves to.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

public enum PacketType {
    GET_IDENTIFICATION_CMD((byte) 0x00, AuthType.AUTH_NONE, false),
    AUTH_CHALLENGE_CMD((byte) 0x01, AuthType.AUTH_NONE, true),
    AUTH_CHALLENGE_ACCEPTED_CMD((byte) 0x02, AuthType.AUTH_NONE, false),
    UNLOCK_CMD((byte) 0x03, AuthType.AUTH_SECRET_KEY, true),
    DISCONNECT_REQ_CMD((byte) 0x04, AuthType.AUTH_SECRET_KEY, false),
    IN_OUT_UPDATE_CMD((byte) 0x05, AuthType.AUTH_SECRET_KEY, true),
    MASTER_PIN_REQ_CMD((byte) 0x07, AuthType.AUTH_NONE, false),
    MASTER_PIN_REQ_REPLY_CMD((byte) 0x08, AuthType.AUTH_NONE, false),
    ASSOCIATION_PARAMETERS_CMD((byte) 0x09, AuthType.AUTH_NONE, true),
    CREATE_PENDING_ASSOCIATION_CMD((byte) 0x0A, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),
    ASSOCIATION_PIN_REQ_CMD((byte) 0x0B, AuthType.AUTH_NONE, false),
    ASSOCIATION_PIN_REQ_REPLY_CMD((byte) 0x0C, AuthType.AUTH_NONE, false),
    GET_KEY_INFORMATION_OVERVIEW_CMD((byte) 0x0D, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, false),
    GET_KEY_INFORMATION_CMD((byte) 0x0E, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),
    SET_BOUGHT_KEYS_CMD((byte) 0x0F, AuthType.AUTH_MASTER_PIN, false),
    NO_AVAILABLE_KEYS_CMD((byte) 0x10, AuthType.AUTH_NONE, false),
    CHANGE_MASTER_PIN_CMD((byte) 0x11, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, false),
    UNASSOCIATE_CMD((byte) 0x12, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, false),
    NOT_ASSOCIATED_CMD((byte) 0x13, AuthType.AUTH_NONE, false),
    CREATE_DEVICE_CONFIG_CMD((byte) 0x14, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),
    DET_TYPE_NAME_CMD((byte) 0x15, AuthType.AUTH_NONE, true),
    /**
     * This has the same code as DET_TYPE_NAME_CMD, and both lookups return whichever is declared
     * first. Here that is DET_TYPE_NAME_CMD.
     */
    DET_TYPE_NAME_CMD_V8((byte) 0x15, AuthType.AUTH_NONE, true),
    CREATE_CLEAR_FLASH_CMD((byte) 0x16, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, false),
    ECDH_PUBLIC_CMD((byte) 0x17, AuthType.AUTH_NONE, true),
    ECDH_PUBLIC_REPLY_CMD((byte) 0x18, AuthType.AUTH_NONE, true),
    GET_BATT_INFO_CMD((byte) 0x19, AuthType.AUTH_NONE, false),
    GET_BATT_INFO_REPLY_CMD((byte) 0x1A, AuthType.AUTH_NONE, false),
    GET_NOTIFICATIONS_MASK_CMD((byte) 0x1B, AuthType.AUTH_SECRET_KEY, false),
    SET_ENABLED_NOTIFICATIONS_MASK_CMD((byte) 0x1C, AuthType.AUTH_SECRET_KEY, false),
    NOTIFICATIONS_UPDATE_CMD((byte) 0x1D, AuthType.AUTH_SECRET_KEY, false),
    GET_CONFIG_PARAMS_MASK_CMD((byte) 0x1E, AuthType.AUTH_SECRET_KEY, false),
    WRITE_CONFIG_PARAMS_CMD((byte) 0x1F, AuthType.AUTH_SECRET_KEY, false),
    READ_CONFIG_PARAMS_CMD((byte) 0x20, AuthType.AUTH_SECRET_KEY, false),

    GET_ALL_KEYS_CMD((byte)0x21, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, false),
    GET_ALL_KEYS_REPLY_CMD((byte) 0x22, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),

    AUTH_PIN_CHALLENGE_CMD((byte) 0x23, AuthType.AUTH_NONE, true),
    AUTH_PIN_CHALLENGE_REPLAY_CMD((byte) 0x24, AuthType.AUTH_NONE, true),
    AUTH_CHECK_CMD((byte) 0x25, AuthType.AUTH_NONE, false),

    GET_STATISTICS_CMD((byte) 0x26,AuthType.AUTH_NONE,false),

    CHANGE_MODE_CMD((byte) 0x27, AuthType.AUTH_NONE, false),


    SET_DETECTOR_INSIDE_CMD((byte) 0x28, AuthType.AUTH_NONE, false),
    SET_CHANGE_BATTERY((byte) 0x29, AuthType.AUTH_NONE, false),

    PREPARE_KEY_CMD((byte) 0x2A, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, false),
    PREPARE_KEY_REPLY_CMD((byte) 0x2B, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),

    DX_TOKEN_HASH_CMD((byte) 0x2C, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),
    DX_TOKEN_HASH_REPLY_CMD((byte) 0x2D, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),
    UPDATE_DETECTOR_SETTING_CMD((byte) 0x2E, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),
    GET_RSSI_CMD((byte) 0x2F, AuthType.AUTH_SECRET_KEY, true),

    SET_CODE_CMD((byte) 0x30, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),
    GET_CODES_CMD((byte) 0x31, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),
    GET_CODES_REPLY_CMD((byte) 0x32, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),
    SEND_CODE_CMD((byte) 0x33, AuthType.AUTH_MASTER_PIN_AND_SECRET_KEY, true),
    REQUEST_CHALLENGE_CMD((byte) 0x34, AuthType.AUTH_NONE, true),
    STATUS_REPORT_CMD((byte) 0x35, AuthType.AUTH_SECRET_KEY, true),

    GW_GET_PARAM_CMD((byte) 0x36, AuthType.AUTH_NONE, true),
    GW_GET_PARAM_DATA_CMD((byte) 0x37, AuthType.AUTH_NONE, true),
    GW_SET_PARAM_CMD((byte) 0x38, AuthType.AUTH_NONE, true),
    GW_SET_PARAM_DATA_CMD((byte) 0x39, AuthType.AUTH_NONE, true),
    GW_STATE_SET_CMD((byte) 0x3A, AuthType.AUTH_NONE, true),
    GW_STATUS_CMD((byte) 0x3B, AuthType.AUTH_NONE, true),

    GET_IDENTIFICATION_RSP((byte) 0x50, AuthType.AUTH_NONE, false),
    ACK_RSP((byte) 0x51, AuthType.AUTH_NONE, false),
    AUTH_CHALLENGE_RSP((byte) 0x52, AuthType.AUTH_NONE, false),
    CREATE_PENDING_ASSOCIATION_RSP((byte) 0x53, AuthType.AUTH_NONE, false),
    /**
     * Declared after CREATE_PENDING_ASSOCIATION_RSP, so fromCodeAndLength reaches it only when the
     * base variant is skipped, that is at values of 4 or more.
     */
    CREATE_PENDING_ASSOCIATION_RSP_V4((byte) 0x53, AuthType.AUTH_NONE, false),
    GET_KEY_INFORMATION_OVERVIEW_RSP((byte) 0x54, AuthType.AUTH_NONE, false),
    GET_KEY_INFORMATION_RSP((byte) 0x55, AuthType.AUTH_NONE, false),
    UNASSOCIATE_RSP((byte) 0x56, AuthType.AUTH_NONE, false),
    /**
     * The four 0x56 variants must stay in ascending threshold order: below 4 gives base, 4 gives
     * V4, 5 to 22 give V5, and 23 or more gives V23.
     */
    UNASSOCIATE_RSP_V4((byte) 0x56, AuthType.AUTH_NONE, false),
    UNASSOCIATE_RSP_V5((byte) 0x56, AuthType.AUTH_NONE, false),
    UNASSOCIATE_RSP_V23((byte) 0x56, AuthType.AUTH_NONE, false),
    GET_NOTIFICATIONS_MASK_RSP((byte) 0x57, AuthType.AUTH_NONE, false),
    SET_ENABLED_NOTIFICATIONS_MASK_RSP((byte) 0x58, AuthType.AUTH_NONE, false),
    READ_CONFIG_PARAMS_RSP((byte) 0x59, AuthType.AUTH_NONE, false),
    UNLOCK_RSP((byte) 0x5A, AuthType.AUTH_NONE, false),
    GET_CONFIG_PARAMS_MASK_RSP((byte) 0x5B, AuthType.AUTH_NONE, false),
    GET_STATISTICS_RSP((byte) 0x5C, AuthType.AUTH_NONE, false),
    GET_RSSI_RSP((byte) 0x5D, AuthType.AUTH_NONE, false),
    GET_BATT_INFO_RSP((byte) 0x5E, AuthType.AUTH_NONE, false);

    /**
     * The type code without the continuation bit. The high bit of a received byte is kept for the
     * continuation flag.
     */
    private final byte code;
    /**
     * Authentication the type needs. It is read through getAuthLevel, and this enum does not check
     * it.
     */
    private final AuthType authLevel;
    /**
     * When false, fromCodeAndLength rejects this code if it arrives with the high bit set.
     */
    private final boolean continuationAllowed;

    private PacketType(byte code, AuthType authLevel, boolean continuationAllowed) {
        this.code = code;
        this.authLevel = authLevel;
        this.continuationAllowed = continuationAllowed;
    }

    public boolean isContinuationAllowed() {
        return continuationAllowed;
    }

    public AuthType getAuthLevel() {
        return authLevel;
    }

    /**
     * @return Code of packet type.
     */
    public byte getCode() {
        return code;
    }

    /**
     * Returns a PacketType based on the supplied code byte
     *
     * @param code Held within the received bytes of a packet
     * @return The PacketType associated with the supplied code
     */
    public static PacketType fromCode(byte code) {
        // This is an exact match on the whole byte, so a code with the continuation bit set finds
        // nothing. For shared codes it returns the first declared variant, whatever the protocol
        // version.
        for (PacketType p : PacketType.values()) {
            if (p.getCode() == code) {
                return p;
            }
        }
        return null;
    }

    public static PacketType fromCodeAndLength(byte code, int payloadLen) {
        // Strips the continuation bit before matching. For example, 0x81 becomes 0x01 and matches
        // AUTH_CHALLENGE_CMD.
        byte maskedCode = (byte) (code & 0b01111111);
        for (PacketType p : PacketType.values()) {
            if (p.getCode() == maskedCode) {
                if ((code & 0x80) == 0x80) { //Continuation packet
                    // This is checked on the first matching constant. A rejection here returns
                    // null without trying later variants of the same code. For example, 0x84
                    // matches DISCONNECT_REQ_CMD, which does not allow continuation, and gives
                    // null.
                    if (!p.isContinuationAllowed()) {
                        Logger2.logDebug("ERROR",
                                String.format("Continuation packet not allowed"));
                        return null;
                    }
                }
                // With payloadLen 4, this skip passes over the base variant, and the next 0x53
                // entry, CREATE_PENDING_ASSOCIATION_RSP_V4, is returned.
                if (p == CREATE_PENDING_ASSOCIATION_RSP && payloadLen >= 4) {
                    continue;
                }
                if (p == UNASSOCIATE_RSP && payloadLen >= 4) {
                    continue;
                }
                if (p == UNASSOCIATE_RSP_V4 && payloadLen >= 5) {
                    continue;
                }
                // At 23 or more all three earlier 0x56 variants are skipped, so
                // UNASSOCIATE_RSP_V23 is returned. Nothing skips it, so there is no upper bound.
                if (p == UNASSOCIATE_RSP_V5 && payloadLen >= 23) {
                    continue;
                }
                return p;
            }
        }
        // Reached for a code with no constant, such as 0x06 or anything from 0x3C to 0x4F.
        return null;
    }
}
