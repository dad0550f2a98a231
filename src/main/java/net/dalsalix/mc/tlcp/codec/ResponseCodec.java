/*
 * Decodes a device response: a flags byte, a 7-bit response type, a 7-bit response code, then an
 * optional caller-data blob and an optional extra-data blob. ResponseType.get turns the type
 * number into an instance that may carry a parser for the extra-data bytes. That parser builds
 * typed rebind, push-record, public-state, custom-command or trigger-lock data. Types without a
 * parser, and unknown type numbers, leave the raw bytes in the Response. Each parser reads only
 * the blob it is handed, not the outer stream. Checked exceptions from parsers escape through
 * Lombok's @SneakyThrows.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Func1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.utils.Log;

public class ResponseCodec extends Codec<Response> {

    /**
     * Bits of the leading flags byte read in readBody; each set bit means the matching blob
     * follows on the wire.
     */
    private static final int Flag_HasCallerData = 0x01;
    private static final int Flag_HasExtraData = 0x02;
    private static final int GetPushRecordsCommandResponseFlags_HasMoreCompletedRecords = 0x01;
    private static final int GetPushRecordsCommandResponseFlags_HasNumbers = 0x04;

    /**
     * Parses GetPushRecords extra data: the push-records blob, a flags byte, and a 16-bit count of
     * in-progress records only when HasNumbers is set. Null or empty input is logged and gives
     * null instead of a ResponseData.
     */
    private static GetPushRecordsCommand.ResponseData readGetPushRecordsResponseExtraData(byte[] b) {
        if (b == null || b.length == 0) {
            Log.i(TAG, "GetPushRecords response contained empty extra data");
            return null;
        }
        final ByteArrayInputStream is = new ByteArrayInputStream(b);
        final PrimitivesReader r = new PrimitivesReader(is);

        // Read push records blob
        final byte[] historyRecords = r.ReadBlob();

        // Read flags
        final int flags = r.ReadUByte();
        final boolean hasMoreCompletedRecords = (flags & GetPushRecordsCommandResponseFlags_HasMoreCompletedRecords) != 0;
        final boolean hasNumbers = (flags & GetPushRecordsCommandResponseFlags_HasNumbers) != 0;

        // Only whether the count is above zero reaches the result. Flags 0x05 with a count of 0
        // give false although HasMoreCompletedRecords is set, while flags 0x01 alone give 1 and so
        // true.
        int inProgressRecords;
        if (hasNumbers) {
            // Number-based.
            inProgressRecords = r.ReadUInt16();
        } else {
            // No numbers; fall back to the "has more completed records" flag.
            inProgressRecords = hasMoreCompletedRecords ? 1 : 0;
        }

        return new GetPushRecordsCommand.ResponseData(inProgressRecords > 0, historyRecords);
    }

    @SneakyThrows
    private static PublicState readGetPublicStateResponseExtraData(byte[] extraData) {
        try {
            return CodecUtils.deserialize(extraData, new PublicStateCodec());
        } catch (ProtocolException e) {
            throw new IOException(e);
        }
    }

    private static final String TAG = "ResponseCodec";

    private static final int TK_GET_CUSTOM_COMMANDS_RESPONSE_EXTRADATA_FLAG_HasManufacturerId = 0x01;
    private static final int TK_TRIGGERLOCK_EXTRADATA_FLAGS_HAS_CUSTOM_DATA = 0x01;

    /**
     * The outer flags byte must be exactly 0x01, not just contain it. Then come a 16-bit
     * manufacturer id, an inner flags byte that must be zero, and a length-prefixed list of
     * descriptors. Any other flag value throws IOException before later bytes are read.
     */
    @SneakyThrows
    private static GetCustomCommandsDescriptorCommand.ResponseData readGetCustomCommandsDescriptorExtraData(byte[] extraData) {

        final ByteArrayInputStream is = new ByteArrayInputStream(extraData);

        final PrimitivesReader r = new PrimitivesReader(is);

        int flags = r.ReadUByte();
        if (flags != TK_GET_CUSTOM_COMMANDS_RESPONSE_EXTRADATA_FLAG_HasManufacturerId) {
            throw new IOException("unexpected outer flags");
        }
        int tkModelManufacturerId = r.ReadUInt16();
        int innerFlags = r.ReadUByte();
        if (innerFlags != 0) {
            throw new IOException("unexpected inner flags");
        }
        List<CustomCommandDescriptor> foundCommands = r.ReadListWithLength(CustomCommandDescriptor.class,
            new Func1<PrimitivesReader, CustomCommandDescriptor, IOException>() {
                @Override
                @SneakyThrows
                public CustomCommandDescriptor invoke(PrimitivesReader reader) {
                    try {
                        // Each descriptor body is read with format 0 straight from the shared
                        // reader, so each one starts where the previous one ended.
                        return new CustomCommandDescriptorCodec().readBody(reader, 0);
                    } catch (ProtocolException e) {
                        throw new IOException(e);
                    }
                }
            });

        return new GetCustomCommandsDescriptorCommand.ResponseData(tkModelManufacturerId, foundCommands);
    }
    /**
     * Rebind extra data is two blobs back to back. Java evaluates arguments left to right, so the
     * first blob read becomes the first constructor argument.
     */
    private static RebindCommand.ResponseData readRebindResponseExtraData(byte[] data) {
        final ByteArrayInputStream is = new ByteArrayInputStream(data);
        final PrimitivesReader r = new PrimitivesReader(is);
        return new RebindCommand.ResponseData(r.ReadBlob(), r.ReadBlob());
    }

    /**
     * A flags byte, then a custom-data blob only when bit 0x01 is set; otherwise customData stays
     * null.
     */
    private static TriggerLockCommand.ResponseData readTriggerLockExtraData(byte[] data) {
        final ByteArrayInputStream is = new ByteArrayInputStream(data);
        final PrimitivesReader r = new PrimitivesReader(is);
        final int flags = r.ReadUByte();
        byte[] customData = null;
        if ((flags & TK_TRIGGERLOCK_EXTRADATA_FLAGS_HAS_CUSTOM_DATA) != 0) {
            customData = r.ReadBlob();
        }
        return new TriggerLockCommand.ResponseData(customData);
    }

    /**
     * Each instance holds the extra-data parser for one response type number, or null when that
     * type has none. The constructors are private, so code outside ResponseCodec cannot add
     * instances.
     */
    public static class ResponseType {
        private static final ResponseType Undefined = new ResponseType();
        private static final ResponseType Simple = new ResponseType();
        private static final ResponseType Binding = new ResponseType(new Func1<byte[], RebindCommand.ResponseData, IOException>() {
            @Override
            public RebindCommand.ResponseData invoke(byte[] bytes) {
                return readRebindResponseExtraData(bytes);
            }
        });
        private static final ResponseType GetTime = new ResponseType();
        private static final ResponseType GetPushRecords = new ResponseType(new Func1<byte[], GetPushRecordsCommand.ResponseData, IOException>() {
            @Override
            public GetPushRecordsCommand.ResponseData invoke(byte[] bytes) {
                return readGetPushRecordsResponseExtraData(bytes);
            }
        });
        private static final ResponseType GetPublicState = new ResponseType(new Func1<byte[], PublicState, IOException>() {
            @Override
            public PublicState invoke(byte[] bytes) {
                return readGetPublicStateResponseExtraData(bytes);
            }
        });
        private static final ResponseType GetCustomCommandsDescriptor = new ResponseType(new Func1<byte[], GetCustomCommandsDescriptorCommand.ResponseData, IOException>() {
            @Override
            public GetCustomCommandsDescriptorCommand.ResponseData invoke(byte[] bytes) {
                return readGetCustomCommandsDescriptorExtraData(bytes);
            }
        });

        private static final ResponseType TriggerLock = new ResponseType(new Func1<byte[], TriggerLockCommand.ResponseData, IOException>() {
            @Override
            public TriggerLockCommand.ResponseData invoke(byte[] bytes) {
                return readTriggerLockExtraData(bytes);
            }
        });

        /**
         * Null for Undefined, Simple and GetTime, whose extra data is kept unparsed.
         */
        final Func1<byte[], ?, IOException> extraDataReader;

        private ResponseType() {
            this(null);
        }

        private ResponseType(Func1<byte[], ?, IOException> extraDataReader) {
            this.extraDataReader = extraDataReader;
        }

        /**
         * Numbers outside 0 to 7 give null, which readBody handles like a type without a parser.
         */
        public static ResponseType get(int commandType) {
            switch (commandType) {
                case 0:
                    return ResponseType.Undefined;
                case 1:
                    return ResponseType.Simple;
                case 2:
                    return ResponseType.Binding;
                case 3:
                    return ResponseType.GetTime;
                case 4:
                    return ResponseType.GetPushRecords;
                case 5:
                    return ResponseType.GetPublicState;
                case 6:
                    return ResponseType.GetCustomCommandsDescriptor;
                case 7:
                    return ResponseType.TriggerLock;
            }
            return null;
        }

        public Func1<byte[], ?, IOException> getExtraDataReader() {
            return extraDataReader;
        }
    }

    @Override
    @SneakyThrows
    protected Response readBody(final PrimitivesReader r, final int format) {
        final int flags = r.ReadUByte();
        // Both the response type and the response code are 7-bit values, read in this order.
        final ResponseType responseType = ResponseType.get(r.ReadB7());
        final byte responseCode = r.ReadB7();
        // A blob is read only when its flag bit is set; an absent blob leaves the field null, not
        // empty.
        final byte[] callerData = ((flags & Flag_HasCallerData) != 0 ? r.ReadBlob() : null);
        final byte[] extraDataBytes = ((flags & Flag_HasExtraData) != 0 ? r.ReadBlob() : null);
        Object extraData = null;
        if (responseType != null && responseType.getExtraDataReader() != null && extraDataBytes != null) {
            // The reader is called only when extra data was sent.
            extraData = responseType.getExtraDataReader().invoke(extraDataBytes);
        } else {
            // Reached for unknown type numbers, types without a parser, and absent extra data, so
            // extraData is the raw blob or null.
            extraData = extraDataBytes;
        }
        return new Response(responseCode, callerData, extraData);
    }
}
