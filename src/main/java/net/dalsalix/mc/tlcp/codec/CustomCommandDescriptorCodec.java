/*
 * Decodes a custom command descriptor body: a flags byte, a type byte mapped through a fixed
 * table, a 16-bit command code, and a display name and description as short blobs.
 */
package net.dalsalix.mc.tlcp.codec;

import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;

public class CustomCommandDescriptorCodec extends Codec<CustomCommandDescriptor> {

    private static final int TK_CUSTOM_COMMAND_DSR_FLAG_RequiresExtraData = 0x01;



    /**
     * Maps wire values 1 and 2 to command types; readBody rejects every other value.
     */
    private static final Map<Integer, CustomCommandDescriptor.CustomCommandType> customCommandTypesById;

    static {
        customCommandTypesById = new HashMap<>();

        customCommandTypesById.put(1, CustomCommandDescriptor.CustomCommandType.OwnerMode);
        customCommandTypesById.put(2, CustomCommandDescriptor.CustomCommandType.Unauthenticated);
    }


    @Override
    protected CustomCommandDescriptor readBody(PrimitivesReader reader, int version) throws ProtocolException {
        int flags = reader.ReadUByte();

        CustomCommandDescriptor.CustomCommandType customCommandType = customCommandTypesById.get(reader.ReadUByte());

        // Unknown type bytes, such as 0 or 3, fail with code 28.
        if (customCommandType == null)
            throw new ProtocolException(28);

        int commandCode = reader.ReadUInt16();
        // Short blobs carry at most 255 bytes, and the text is decoded with the platform default
        // charset.
        String displayName = new String(reader.ReadShortBlob());
        String description = new String(reader.ReadShortBlob());

        return new CustomCommandDescriptor(
                customCommandType,
                commandCode,
                (flags & TK_CUSTOM_COMMAND_DSR_FLAG_RequiresExtraData) != 0,
                displayName,
                description);
    }




}
