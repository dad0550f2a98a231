package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.CodeType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweCode;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class GetCodesReplyCmd extends CmdResponse {

    private final static PacketType command = PacketType.GET_CODES_REPLY_CMD;

    private int numCodes;
    private int freeNumCodes;
    private List<SweCode> codes;

    // region Constructors

    public GetCodesReplyCmd(List<Byte> data) {
        super(command);

        final StringBuilder sb = new StringBuilder(data.size());
        for (int i = 0; i < data.size(); i++) {
            sb.append(String.format("%02X", data.get(i)));
        }
        Logger2.logDebug("GetCodesReplyCmd", "received payload: " + sb.toString());

        codes = new ArrayList<>();

        numCodes = data.get(0) & 0xFF;
        freeNumCodes = data.get(1) & 0xFF;

        Logger2.logDebug("GetCodesReplyCmd", "numCodes: " + numCodes + " and freeNumCodes: " + freeNumCodes);

        int index = 2;
        for (int i = 0; i < numCodes; i++) {
            SweCode sweCode = new SweCode();

            Logger2.logDebug("GetCodesReplyCmd", "Group from index: " + index);
            sweCode.setGroup(data.get(index++));
            sweCode.setIndex(sweCode.getGroup());

            Logger2.logDebug("GetCodesReplyCmd", "Type from index: " + index);
            sweCode.setCodeType(CodeType.fromCode(data.get(index++)));

            String name = "";
            if (data.get(index) != 0) {
                Logger2.logDebug("GetCodesReplyCmd", "Name from index: " + index + " to index " + (index + 12-1));
                name = decodeString(data.subList(index, index+12));
            }
            index+=12;

            sweCode.setDeviceName(name);

            codes.add(sweCode);
        }
        Logger2.logDebug("GetCodesReplyCmd", "Gave sweCodes: " + codes);
    }

    // endregion

    // region Private Methods

    private String decodeString(List<Byte> list) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(list.size());
        for (Byte b : list) {
            if (b == '\u0000') b = (byte) ' ';
            bytes.write(b);
        }

        String str = "";

        try {
            str = bytes.toString("ISO_8859_1");
            str = str.trim();
        } catch (UnsupportedEncodingException e) {
            Logger2.logException(e, "GetAllKeysReplyCmd", "");
        }
        return str;
    }

    // endregion

    // region Public Methods

    public void consumeCode() {
        numCodes--;
        freeNumCodes++;
    }

    public void releaseCode() {
        numCodes++;
        freeNumCodes--;
    }

    // endregion

    // region Getters and Setters
    public List<SweCode> getCodes() { return codes; }

    // endregion
}
