package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class AuthChallengeAcceptedCmd extends CmdResponse {

    private static final String TAG = "c";
    private final static PacketType command = PacketType.AUTH_CHALLENGE_ACCEPTED_CMD;

    private String name;

    // region Constructors

    public AuthChallengeAcceptedCmd(List<Byte> data) {
        super(command);

        name = decodeString( data.subList(0, 14) );
    }

    // endregion

    // region Private Methods

    /**
     * Decode a list of char bytes in UTF-8 format
     *
     * @param list Data to decode
     * @return Decoded string
     */

    private String decodeString(List<Byte> list) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(list.size());
        for (Byte b : list) {
            if (b == '\u0000') b = (byte) ' ';
            bytes.write(b);
        }

        String str = "";

        try {
            str = bytes.toString("UTF-8");
            str = str.trim();
        } catch (UnsupportedEncodingException e) {
            Logger2.logException(e, TAG, "");
        }
        return str;
    }

    // endregion

    public String getName() { return name; }
}
