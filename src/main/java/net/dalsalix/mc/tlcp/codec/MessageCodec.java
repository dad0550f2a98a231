/*
 * Reads and writes a message as a compact-coded count of records, each made of a type byte, an
 * optional flags byte, an optional related record number and a length-prefixed payload. The static
 * record helpers are passed to the list helpers of PrimitivesReader and PrimitivesWriter, which
 * call them once per element.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Action2;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;

import lombok.SneakyThrows;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

/**
 * Codec for tapkey messages (unencrypted).
 */
public class MessageCodec extends Codec<TapkeyMessage> {



    /**
     * Flag bit meaning a related record number byte follows the flags byte.
     */
    private static final int TK_CODEC_MESSAGE_RECORD_FLAG_HasRelatesToRecordNo = 0x01;


    @SneakyThrows
    public static TapkeyRecord readRecord(PrimitivesReader reader) {
        // The low 7 bits hold the RecordType ordinal, and bit 0x80 says a flags byte follows: 0x83
        // means type 3 with flags, 0x03 means type 3 without.
        int recordTypeByte = reader.ReadUByte();
        int recordTypeIndex = recordTypeByte & 0x7F;
        // Indexes past the enum fail with an IOException, which leaves undeclared through
        // @SneakyThrows.
        if (recordTypeIndex >= RecordType.values().length)
            throw new IOException("unknown record type " + recordTypeIndex);
        RecordType recordType = RecordType.values()[recordTypeByte & 0x7F];

        boolean hasFlagsByte = (recordTypeByte & 0x80) != 0;

        byte flags = (byte)(hasFlagsByte
                ? reader.ReadUByte()
                : 0x00);

        boolean hasRelatesToRecordNo =
                (flags & TK_CODEC_MESSAGE_RECORD_FLAG_HasRelatesToRecordNo) != 0;

        Integer relatesToRecordNo = hasRelatesToRecordNo
                ? reader.ReadUByte()
                : null;

        return new TapkeyRecord(recordType, relatesToRecordNo, reader.ReadBlob());
    }

    public static void writeRecord(PrimitivesWriter writer, TapkeyRecord record) {
        if (record.getRecordType() != null) {
            boolean hasRelatesToRecordNo = record.getRelatesToRecordNo() != null;

            byte flags = (byte) (hasRelatesToRecordNo
                    ? TK_CODEC_MESSAGE_RECORD_FLAG_HasRelatesToRecordNo
                    : 0x00);

            // Relies on ordinals fitting in 7 bits, since bit 0x80 marks the flags byte.
            byte recordTypeByte = (byte)(
                    record.getRecordType().ordinal()
                            | (flags != 0 ? 0x80 : 0x00));

            writer.WriteByte(recordTypeByte);

            // The flags byte and the related record number are written only together, and the
            // number keeps only its low 8 bits.
            if (flags != 0) {
                writer.WriteByte(flags);
                writer.WriteByte((byte) record.getRelatesToRecordNo().intValue());
            }

            writer.WriteBlob(record.getPayload());

        }
        else {
            // A record without a type is written as its raw payload, with no type byte and no
            // length prefix.
            writer.WriteBytes(record.getPayload());
        }
    }


    @Override
    protected TapkeyMessage readBody(PrimitivesReader reader, int version) throws ProtocolException {

        try {
            // The record count is read as a compact primitive, then readRecord runs once per
            // record.
            return new TapkeyMessage(reader.ReadListWithLength(TapkeyRecord.class,
                new Func1<PrimitivesReader, TapkeyRecord, IOException>() {
                    @Override
                    public TapkeyRecord invoke(PrimitivesReader reader) {
                        return MessageCodec.readRecord(reader);
                    }
                }));
        } catch (Exception e) {
            // Read errors are rethrown undeclared by the reader.
            if (e instanceof IOException)
                throw new ProtocolException(28, e);
            throw e;
        }
    }

    @Override
    protected void writeBody(PrimitivesWriter writer, TapkeyMessage message, int version) {

        writer.WriteListWithLength(message.getRecords(), new Action2<TapkeyRecord, PrimitivesWriter, IOException>() {
            @Override
            public void invoke(TapkeyRecord obj, PrimitivesWriter param) {
                MessageCodec.writeRecord(param, obj);
            }
        });

    }
}
