/*
 * Builds the older set-code frame, which writes a code into a lock slot. Slot and flags come from
 * the given SweCode's index and group, followed by the code type, a 12-byte name field and the
 * code text. Only the header and the name part are logged.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.CodeType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweCode;

public class SetCodeCmdLegacy extends CmdResponse {

    private final static PacketType command = PacketType.SET_CODE_CMD;

    private byte codeSlot;
    private byte codeFlags;
    private CodeType codeType;
    private long lockId;
    private String codeName;
    private String codeString;

    // region Constructors

    public SetCodeCmdLegacy(SweCode sweCode, CodeType codeType, String codeString, long lockId) {
        super(command);

        codeSlot = (byte)sweCode.getIndex();
        codeFlags = (byte)sweCode.getGroup();

        this.codeType = codeType;
        this.lockId = lockId;
        codeName = sweCode.getDeviceName();

        this.codeString = codeString;
    }

    // endregion

    // region Public Methods

    @Override
    public byte[] toBytes() {

        int stringSize = codeString.length();

        // A 9-byte header, the 12-byte name field at 9 to 20, then the code from 21. A 6-character
        // code gives 27 bytes, with length byte 25.
        byte data[] = new byte[9 + stringSize + 12];

        data[0] = packetType.getCode();
        // Counts everything after the type and length bytes. The cast keeps only the low 8 bits,
        // so the whole frame must fit a one-byte length.
        data[1] = (byte) (data.length - 2);

        data[2] = (byte) ((lockId >> 24) & 0xFF);
        data[3] = (byte) ((lockId >> 16) & 0xFF);
        data[4] = (byte) ((lockId >> 8) & 0xFF);
        data[5] = (byte) ((lockId >> 0) & 0xFF);

        data[6] = (byte) codeSlot;
        data[7] = (byte) codeFlags;
        data[8] = (byte) codeType.getCode();
        // A name shorter than 12 bytes leaves the rest of the field zero, because a new array
        // starts zeroed.
        System.arraycopy(codeName.getBytes(), 0, data, 9, codeName.getBytes().length);
        System.arraycopy(codeString.getBytes(), 0, data, 21, stringSize);

        // The code itself (from index 21) is left out of the log
        final StringBuilder sb = new StringBuilder(data.length);
        for (int i = 0; i < 21; i++) {
            sb.append(String.format("%02X", data[i]));
        }
        Logger2.logDebug("GetCodesReplyCmd", "data: " + sb.toString());

        return data;
    }

    // endregion
}
