/*
 * Maps a one-byte disconnect reason to a constant; fromCode returns DEFAULT both for 0xff and for
 * any byte that matches no other constant, never null.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public enum DisconnectReason {
    REMOTE_DISCONNECT((byte) 0),
    KICKED_OUT((byte) 1),
    TIMEOUT((byte) 2),
    OOR((byte) 3),
    ASSOCIATION((byte) 4),
    KEY_DISABLED((byte) 5),
    DEFAULT((byte) 0xff);

    private final byte code;

    DisconnectReason(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public static DisconnectReason fromCode(byte code) {
        for (DisconnectReason kf : DisconnectReason.values()) {
            if (kf.getCode() == code) {
                return kf;
            }
        }
        return DEFAULT;
    }

}
