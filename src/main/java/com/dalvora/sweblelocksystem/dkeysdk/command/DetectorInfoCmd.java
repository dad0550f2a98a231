/*
 * Parses a detector info payload of serial number, door type, side, a 12-byte name, access level
 * and an optional enabled flag. The values are read through getters and can be written back
 * through toBytes. The constructor needs at least 19 bytes. parseName turns NUL padding into
 * spaces, decodes the name as ISO-8859-1 and trims it.
 */
package com.dalvora.sweblelocksystem.dkeysdk.command;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DetectorSide;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorType;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class DetectorInfoCmd extends CmdResponse {

    private static final String TAG = "q";

    private static final PacketType COMMAND_TYPE = PacketType.DET_TYPE_NAME_CMD;

    private long serialNumber;
    private DoorType detectorType;
    private DetectorSide keyType;
    private String name;
    private KeyFeatures accessLevel;
    private boolean enabled = true;

    public DetectorInfoCmd(List<Byte> data) {
        super(COMMAND_TYPE);

        // Bytes 0 to 3 form an unsigned big-endian serial. Masking each byte with 0xff stops sign
        // extension, so FF 00 00 01 gives 4278190081 rather than a negative number.
        serialNumber = (((long) data.get(0).byteValue() & 0xff) << 24) |
                ((long) (data.get(1).byteValue() & 0xff) << 16) |
                ((long) (data.get(2).byteValue() & 0xff) << 8) |
                ((long) (data.get(3).byteValue() & 0xff) << 0);
        detectorType = DoorType.fromCode((byte) (data.get(4).byteValue() & 0xff));
        // A DEFAULT door code is stored as FRONT_DOOR, so getDetectorType never returns DEFAULT.
        if (detectorType == DoorType.DEFAULT) {
            detectorType = DoorType.FRONT_DOOR;
        }
        keyType = DetectorSide.fromCode((byte) (data.get(5).byteValue() & 0xff));
        // The name takes bytes 6 to 17, since the subList end is exclusive.
        name = parseName(data.subList(6, 18));
        accessLevel = KeyFeatures.fromByte(data.get(18));
        // Byte 19 is optional. A 19-byte payload leaves enabled true; otherwise only the value 1
        // counts as enabled.
        if (data.size() >= 20) {
            enabled = data.get(19) == 1;
        } else {
            enabled = true;
        }
    }

    /**
     * Each NUL becomes a space before decoding, so trim strips the padding and an all-zero name
     * yields an empty string. If the charset lookup fails, the exception is logged and the method
     * returns an empty string.
     */
    private String parseName(List<Byte> nameBytes) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(nameBytes.size());
        for (Byte b : nameBytes) {
            if (b == 0x00) {
                b = 0x20; //replace 0x00/NUL with 0x20/ASCII SPACE
            }
            outputStream.write(b);
        }
        String nameStr = "";
        try {
            nameStr = outputStream.toString("ISO_8859_1");
        } catch (UnsupportedEncodingException e) {
            Logger2.logException(e, TAG, "");
        }
        return nameStr.trim();
    }

    @Override
    public byte[] toBytes() {
        // The packet is 20 bytes: the code, a length of 18, four serial bytes, the door code, the
        // access level and then the name from byte 8.
        byte[] bytes = new byte[20];

        bytes[0] = packetType.getCode();
        bytes[1] = 18;

        bytes[2] = (byte) ((serialNumber >> 24) & 0xFF);
        bytes[3] = (byte) ((serialNumber >> 16) & 0xFF);
        bytes[4] = (byte) ((serialNumber >> 8) & 0xFF);
        bytes[5] = (byte) ((serialNumber) & 0xFF);

        bytes[6] = detectorType.getCode();
        bytes[7] = accessLevel.toByte();
        System.arraycopy(name.getBytes(), 0, bytes, 8, name.length());

        return bytes;
    }

    public DetectorSide getKeyType() {
        return keyType;
    }

    public String getName() {
        return name;
    }

    public DoorType getDetectorType() {
        return detectorType;
    }

    public KeyFeatures getAccessLevel() {
        return accessLevel;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
