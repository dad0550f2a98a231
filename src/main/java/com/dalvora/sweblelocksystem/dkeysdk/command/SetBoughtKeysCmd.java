/*
 * Builds a fixed 13-byte packet: the packet type, a length byte of 11, the bought-key count as one
 * byte, and then the key bytes.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.LockKey;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

public class SetBoughtKeysCmd extends CmdResponse {

    private final static PacketType command = PacketType.SET_BOUGHT_KEYS_CMD;

    private int boughtKeyCount;
    private byte[] keyBytes = new byte[10];

    public SetBoughtKeysCmd(int boughtKeyCount, String masterKey) {
        super(command);
        this.boughtKeyCount = boughtKeyCount;
        // Only a 20-character master key is converted. Twenty hex characters make 10 bytes, which
        // fill bytes 3 to 12. With any other length, the default 10-byte array is sent unchanged.
        if (masterKey.length() == 20) {
            keyBytes = LockKey.hexToBytes(masterKey);
        }
    }

    @Override
    public byte[] toBytes() {
        byte[] toSend = new byte[13];
        toSend[0] = packetType.getCode();
        toSend[1] = (byte) (toSend.length-2);
        // Only the low 8 bits of the count are sent, so a count of 300 goes out as 44.
        toSend[2] = (byte) boughtKeyCount;
        System.arraycopy(keyBytes, 0, toSend, 3, keyBytes.length);
        return toSend;
    }
}
