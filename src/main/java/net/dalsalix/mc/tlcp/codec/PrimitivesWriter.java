/*
 * Writes the primitives PrimitivesReader reads, through one DataOutputStream, and lets any
 * IOException escape undeclared. A compact primitive takes a value stored least significant byte
 * first, drops its leading zero bits, and writes a prefix of one bits that tells the reader how
 * many full data bytes follow.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Action2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import lombok.SneakyThrows;

import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.util.BitConverter;

public class PrimitivesWriter {

    private final DataOutputStream writer;

    public PrimitivesWriter(OutputStream outputStream) {
        this.writer = new DataOutputStream(outputStream);
    }

    /**
     * Position of the highest set bit plus one: 0x05 gives 3, 0x80 gives 8, and 0 gives 0.
     */
    private static int getSignificantBits(byte bits)
    {
        int length = 8;

        while (length > 0)
        {
            if ((bits & (1 << (length - 1))) != 0)
                break;

            length--;
        }

        return length;
    }

    /**
     * Bit length of a least-significant-first value: {0x34, 0x01} has 2 significant bytes and 1
     * bit in the top one, so 9.
     */
    private static int getSignificantBits(byte[] bytes) {
        int byteCount = getSignificantBytes(bytes);

        if (byteCount == 0)
            return 0;

        int tailBitCount = getSignificantBits(bytes[byteCount - 1]);

        return ((byteCount - 1) * 8) + tailBitCount;
    }

    /**
     * Drops zero bytes from the end of the array, which holds the most significant bytes.
     */
    private static int getSignificantBytes(byte[] bytes) {
        int length = bytes.length;

        while (length > 0 && bytes[length - 1] == 0)
        {
            length--;
        }

        return length;
    }

    public void WriteB7(byte byteValue) {
        byte[] bytes = new byte[1];
        bytes[0] = byteValue;

        WriteCompactPrimitive(bytes);
    }

    /**
     * Null is written like an empty array, as length 0, so the reader gets an empty array back.
     */
    public void WriteBlob(byte[] bytes) {
        if (bytes == null) {
            WriteUInt16(0);
            return;
        }

        WriteUInt16(bytes.length);

        WriteBytes(bytes);
    }

    public void WriteByte(byte byteValue) {
        WritePrimitive(new byte[] { byteValue });
    }

    public void WriteBytes(byte[] bytes) {
        try {
            writer.write(bytes);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void WriteCompactPrimitive(byte[] bytes)
    {
        try {
            int bitCount = getSignificantBits(bytes);

            // Zero, including an empty or all-zero array, is written as one 0x00 byte.
            if (bitCount == 0) {
                writer.write((byte) 0x00);
                return;
            }

            // Each encoded byte carries 7 data bits.
            int totalBytes = (bitCount + 6) / 7;

            // One leading prefix bit per additional byte.
            int prefixTrailingBits = totalBytes - 1;

            // Prefix bits that fill entire bytes are written as 0xFF.
            int prefixLeadingBytes = prefixTrailingBits / 8;

            for (int i = 0; i < prefixLeadingBytes; i++)
            {
                writer.write((byte)0xFF);
            }

            // Remaining prefix ones go into the most significant bits of the next byte.
            int prefixLeadingBits = prefixTrailingBits % 8;

            // Example for 9 bits: totalBytes is 2, so one prefix bit is set, giving byteValue 0x80
            // and dataBytes 1.
            int byteValue = ((1 << prefixLeadingBits) - 1) << (8 - prefixLeadingBits);

            int dataBytes = totalBytes - prefixLeadingBytes - 1;

            // The prefix byte may be partially filled, if our value contains additional higher bits.
            byte prefixByte = (byte) byteValue;

            // The top value byte shares the prefix byte; its bits stay below the prefix ones
            // because totalBytes allows 7 data bits per byte. For {0x34, 0x01} this writes 0x81,
            // then 0x34.
            if (bytes.length > dataBytes)
                prefixByte = (byte)(byteValue | bytes[dataBytes]);

            writer.write(prefixByte);

            int bytesConsumed = 0;

            // The remaining bytes go out most significant first, the order ReadCompactPrimitive
            // expects.
            while (bytesConsumed < dataBytes)
            {
                writer.write(bytes[dataBytes - bytesConsumed - 1]);
                bytesConsumed += 1;
            }

        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void WriteDateTimeMin(TkDateTime dateTime) {
        // Rounds to the nearest minute, then writes four bytes.
        WriteUInt32(DateTimeCodecUtils.toProtocolBinaryMin(dateTime));
    }

    public void WriteDateTimeMs(TkDateTime dateTime) {
        WriteUInt48(dateTime.getMillisSince2000());
    }


    @SneakyThrows
    public <T> void WriteListWithLength(List<T> messageRecords, Action2<T, PrimitivesWriter, ? extends IOException> codec) {

        // A null list is written as count 0; the count is cast to a byte, so a list must hold at
        // most 255 elements for the reader to recover its size.
        if (messageRecords == null) {
            WriteB7((byte)0x00);
            return;
        }

        WriteB7((byte)messageRecords.size());

        for (T obj : messageRecords) {
            codec.invoke(obj, this);
        }

    }


    public void WritePrimitive(byte[] bytes) {
        try {
            writer.write(bytes);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void WriteUInt16(int length) {
        byte[] data = BitConverter.GetUInt16Bytes(length);

        WritePrimitive(data);
    }


    public void WriteUInt32(long value)
    {
        byte[] data = BitConverter.GetUInt32Bytes(value);

        WritePrimitive(data);
    }

    public void WriteUInt48(long value)
    {
        byte[] data = BitConverter.GetUInt48Bytes(value);

        WritePrimitive(data);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
