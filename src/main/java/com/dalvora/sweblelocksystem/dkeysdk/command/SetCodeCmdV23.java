/*
 * Builds the newer set-code frame, which puts a key type filter byte ahead of slot, flags and code
 * type. The code can come in as a string or as raw bytes; toBytes uses the string when one was
 * set. Name and string code are encoded as ISO-8859-1, and only the 22-byte header and name part
 * is logged.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.CodeType;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweCode;
import java.nio.charset.StandardCharsets;

public class SetCodeCmdV23 extends CmdResponse {

    private final static PacketType command = PacketType.SET_CODE_CMD;

    private byte codeSlot;
    private byte codeFlags;
    private CodeType codeType;
    private long lockId;
    private String codeName;
    /**
     * Set only by the String constructor. When present, toBytes uses it in place of codeBytes.
     */
    private String codeString = null;
    private byte[] codeBytes = new byte[0];   // Default. Overridden by the byte[] constructor
    private KeyType codeFilter;

    // region Constructors

    public SetCodeCmdV23(SweCode sweCode, CodeType codeType, String codeString, long lockId, KeyType codeFilter) {
        super(command);

        codeSlot = (byte)sweCode.getIndex();
        codeFlags = (byte)sweCode.getGroup();
        this.codeType = codeType;
        this.lockId = lockId;
        codeName = sweCode.getDeviceName();
        this.codeString = codeString;
        this.codeFilter = codeFilter;
    }

    /**
     * Raw-byte variant: the code bytes are copied into the frame unchanged, with no character
     * encoding step.
     */
    public SetCodeCmdV23(SweCode sweCode, CodeType codeType, byte[] codeBytes, long lockId, KeyType codeFilter) {
        super(command);

        codeSlot = (byte)sweCode.getIndex();
        codeFlags = (byte)sweCode.getGroup();

        this.codeType = codeType;
        this.lockId = lockId;
        codeName = sweCode.getDeviceName();

        this.codeBytes = codeBytes;
        this.codeFilter = codeFilter;
    }

    // endregion

    // region Public Methods

    @Override
    public byte[] toBytes() {
        int stringLength = codeBytes.length;
        byte[] localCodeBytes = codeBytes;
        // ISO-8859-1 maps each supported char to one byte, so length() equals the encoded byte
        // count.
        if (codeString != null) {
            localCodeBytes = codeString.getBytes(StandardCharsets.ISO_8859_1);
            stringLength = codeString.length();
        }
        // Layout: type, length, big-endian lock id at 2 to 5, filter at 6, slot 7, flags 8, code
        // type 9, a zero-padded 12-byte name at 10 to 21, then the code from 22. A 4-byte code
        // gives 26 bytes and length 24.
        byte data[] = new byte[10 + stringLength + 12];

        int length = data.length - 2;

        data[0] = packetType.getCode();
        data[1] = (byte) (length);

        data[2] = (byte) ((lockId >> 24) & 0xFF);
        data[3] = (byte) ((lockId >> 16) & 0xFF);
        data[4] = (byte) ((lockId >> 8) & 0xFF);
        data[5] = (byte) ((lockId >> 0) & 0xFF);

        data[6] = (byte) codeFilter.getCode();
        data[7] = (byte) codeSlot;
        data[8] = (byte) codeFlags;
        data[9] = (byte) codeType.getCode();

        byte[] nameBytes = codeName.getBytes(StandardCharsets.ISO_8859_1);

        Logger2.logDebug("DetConfigProcedure", "sent codeBytes: " + stringLength + " bytes");

        System.arraycopy(nameBytes, 0, data, 10, nameBytes.length);
        System.arraycopy(localCodeBytes, 0, data, 22, stringLength);

        // The code itself (from index 22) is left out of the log
        final StringBuilder sb = new StringBuilder(data.length);
        for (int i = 0; i < 22; i++) {
            sb.append(String.format("%02X", data[i]));
        }
        Logger2.logDebug("SetCodeCmd_v23", "data: " + sb.toString());

        return data;
    }

    // endregion
}
