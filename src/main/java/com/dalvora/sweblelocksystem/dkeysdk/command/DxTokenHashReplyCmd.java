/*
 * Parses a token reply into uppercase hex strings: the 16-byte token always, and a 24-byte hash
 * when the payload is longer than the token.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.util.List;

public class DxTokenHashReplyCmd extends CmdResponse {
    private static final PacketType COMMAND_TYPE = PacketType.DX_TOKEN_HASH_REPLY_CMD;

    private String token;
    private String tokenHash = null;

    public DxTokenHashReplyCmd(List<Byte> data) {
        super(COMMAND_TYPE);
        final int TOKEN_BYTES = 16;
        final int HASH_BYTES = 24;
        final int TOKEN_POS = 0;
        final int HASH_POS = TOKEN_BYTES + TOKEN_POS;

        StringBuilder builder = new StringBuilder(TOKEN_BYTES);
        for (int i = 0; i < TOKEN_BYTES; i++) {
            // Each byte becomes two hex digits, so 16 bytes give a 32-character string; a byte of
            // -1 formats as FF.
            builder.append(String.format("%02X", data.get(TOKEN_POS + i)));
        }
        token = builder.toString();

        // Any payload longer than 16 bytes is read as carrying the full 24-byte hash, so it must
        // then hold 40 bytes. With exactly 16 bytes, tokenHash stays null.
        if (data.size() > TOKEN_BYTES) {
            builder = new StringBuilder(HASH_BYTES);
            for (int i = 0; i < HASH_BYTES; i++) {
                builder.append(String.format("%02X", data.get(HASH_POS + i)));
            }
            tokenHash = builder.toString();
        }
    }

    public String getToken() {
        return token;
    }

    public String getTokenHash() {
        return tokenHash;
    }

    @Override
    public String toString() {
        return "DxTokenHashReplyCmd{" +
                "token='" + token + '\'' +
                ", tokenHash='" + tokenHash + '\'' +
                "} " + super.toString();
    }
}
