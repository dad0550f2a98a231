/*
 * Reads a reply of at least 25 bytes. Byte 0 is the slot. Bytes 1 to 16 become the key as 32
 * uppercase hex characters, and bytes 17 to 24 become the code as 16 hex characters.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.util.List;

public class PrepareKeyReplyCmd extends CmdResponse {
    private final static PacketType command = PacketType.PREPARE_KEY_REPLY_CMD;
    private int slot;
    private String key;
    private String code;

    public PrepareKeyReplyCmd(List<Byte> payloadBytes) {
        super(command);
        // The slot keeps the signed byte value, so raw values 0x80 to 0xFF become negative
        // numbers, which getSlot then widens to long.
        slot = payloadBytes.get(0);
        StringBuilder stringBuilder = new StringBuilder(16);
        for (int i=1; i<=16; i++) {
            // %02X formats a negative Byte as its unsigned value, so -1 becomes "FF" and every
            // byte gives exactly two characters.
            stringBuilder.append(String.format("%02X", payloadBytes.get(i)));
        }
        key = stringBuilder.toString();
        stringBuilder = new StringBuilder(8);
        for (int i=17; i<25; i++) {
            stringBuilder.append(String.format("%02X", payloadBytes.get(i)));
        }
        code = stringBuilder.toString();
    }

    public long getSlot() {
        return slot;
    }

    public String getKey() {
        return key;
    }

    public String getCode() {
        return code;
    }
}
