/*
 * Helpers that turn TLCP messages, records, entity ids and lock ids into bytes and back, each over
 * a new in-memory stream. Lock ids travel as hex text: parseFromHex and toHex convert between text
 * and bytes, fromPureLockIdStr adds a 16-bit length prefix, and formatPureLockId decodes through
 * DeserializeEntityId and rejects ids with a parent.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Action1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.EntityId;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

/*
This class contains helper functions for serialization and deserialization of tlcp messages and records
 */
public class CodecUtils {

    /**
     * Wraps each raw record in a TapkeyRecord with a null first argument, keeping input order; a
     * null list gives null, and an empty list gives a message with no records.
     */
    public static TapkeyMessage buildMessageFromRecords(List<byte[]> recordBytes) {
        if (recordBytes == null) return null;
        List<TapkeyRecord> records = new ArrayList<>();
        for(byte[] record: recordBytes) {
            records.add(new TapkeyRecord(null, record));
        }
        return new TapkeyMessage(records);
    }


    public static <T> byte[] Serialize(Codec<T> codec, T value) throws ProtocolException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.write(out, value);
        return out.toByteArray();
    }

    public static byte[] SerializeMessage(TapkeyMessage message) throws ProtocolException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MessageCodec().write(out, message);
        return out.toByteArray();
    }

    /**
     * Calls MessageCodec.writeRecord directly on a new writer instead of going through a Codec's
     * write.
     */
    public static byte[] SerializeRecord(TapkeyRecord record) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageCodec.writeRecord(new PrimitivesWriter(out), record);
        return out.toByteArray();
    }

    public static EntityId DeserializeEntityId(byte[] data) throws IOException {
        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        final PrimitivesReader reader = new PrimitivesReader(in);

        List<byte[]> blobs = new ArrayList<>();
        // Keeps reading blobs while either the reader or the byte stream still reports bytes;
        // empty input yields no blobs and a null result.
        while(reader.available() > 0 || in.available() > 0) {
            blobs.add(reader.ReadBlob());
        }

        EntityId current = null;
        // Read from inside out in order to unfold nested entities from the inside.
        for(int  i = blobs.size() - 1; i >= 0; i--) {
            // Example: blobs A, B, C build EntityId(EntityId(EntityId(null, C), B), A), so the
            // returned id wraps the first blob.
            current = new EntityId(current, blobs.get(i));
        }

        return current;
    }

    
    public static <T> T deserialize(byte[] data, Codec<T> codec) throws ProtocolException {
        return codec.read(new ByteArrayInputStream(data));
    }

    /**
     * Decodes the bytes as an entity id, rejects it when getParentId is set, and returns its own
     * id as upper-case hex with separator between bytes; a decode failure becomes a
     * RuntimeException with no cause.
     */
    public static String formatPureLockId(byte[] lockId, String separator) {
        EntityId id = null;
        try {
            id = DeserializeEntityId(lockId);
        } catch (IOException e) {
            throw new RuntimeException();
        }

        if (id.getParentId() != null) {
            throw new RuntimeException("Nested entity ids not supported.");
        }

        return toHex(id.getOwnId(), separator).toUpperCase();
    }

    /**
     * Parses a hex lock id and serializes it with a 16-bit length prefix.
     */
    public static byte[] fromPureLockIdStr(String lockIdStr) {
        byte[] lockId = parseFromHex(lockIdStr);

        // Example: "0A1B" gives two bytes, so the output is a UInt16 of 2 followed by 0x0A and
        // 0x1B; IOException is rewrapped because the lambda rethrows only unchecked exceptions.
        return serializeWithWriter((PrimitivesWriter writer) -> {
            try {
                // Keeps the IOException handler below legal for the compiler.
                if (false) {
                    throw (IOException) null;
                }
                writer.WriteUInt16(lockId.length);
                writer.WriteBytes(lockId);
            }
            catch(IOException e) {
                throw new RuntimeException(e);
            }
        });
    }


    /**
     * Each pair of characters becomes one byte, in order; an odd length throws
     * NumberFormatException, as does a non-hex pair through Integer.parseInt. Example: "ff01"
     * gives {(byte)0xff, 0x01}.
     */
    public static byte[] parseFromHex(String hexStr) {
        if (hexStr == null) {
            throw new IllegalArgumentException();
        }
        int len = hexStr.length();
        if (len % 2 != 0) {
            throw new NumberFormatException();
        }
        byte[] result = new byte[len / 2];
        for (int i = 0; i < len/2; i++) {
            String byteStr = hexStr.substring(2*i, 2 * i + 2);
            byte b = (byte)Integer.parseInt(byteStr,16);
            result[i] = b;
        }
        return result;
    }

    /**
     * Runs the action against a writer backed by a new in-memory buffer and returns the bytes it
     * wrote.
     */
    public static byte[] serializeWithWriter(Action1<PrimitivesWriter, RuntimeException> writeAction) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrimitivesWriter writer = new PrimitivesWriter(out);
        writeAction.invoke(writer);
        return out.toByteArray();
    }

    /*
    Helper functions
     */
    public static String toHex(final byte[] bytes) {
        return toHex(bytes, null);
    }

    /**
     * Formats each byte as two lower-case hex digits and puts separator only between bytes; a null
     * separator gives one continuous string, and an empty array gives "". Example: {0x0a, -1} with
     * ":" gives "0a:ff".
     */
    public static String toHex(final byte[] bytes, final String separator) {
        final StringBuilder output = new StringBuilder(bytes.length * 2);
        final Formatter formatter = new Formatter(output);

        boolean isFirst = true;

        for (byte b : bytes) {
            if (separator != null && !isFirst) {
                formatter.flush();

                output.append(separator);
            }

            formatter.format("%02x", b);

            isFirst = false;
        }

        formatter.close();

        return output.toString();
    }
}
