/*
 * Reads protocol primitives from a stream: fixed-width integers through BitConverter,
 * length-prefixed blobs, compact variable-length values and counted lists. Every read goes through
 * one DataInputStream. Any IOException, including end of stream on a truncated input, escapes
 * undeclared through sneakyThrow, so callers catch IOException explicitly. Compact values come
 * back least significant byte first, in an array of the requested width.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Func1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.util.BitConverter;

public class PrimitivesReader {

    private final DataInputStream reader;

    public PrimitivesReader(InputStream inputStream) {
        this.reader = new DataInputStream(inputStream);
    }

    public byte ReadB7() {
        byte[] bytes = ReadCompactPrimitive(1);

        return bytes[0];
    }

    /**
     * A two-byte length followed by that many bytes, so at most 65535; length 0 gives an empty
     * array.
     */
    public byte[] ReadBlob() {
        int length = ReadUInt16();

        return ReadBytes(length);
    }

    public byte[] ReadBytes(int length) {
        try {

            byte[] payload = new byte[length];
            // readFully blocks until the array is full and raises EOFException if the stream ends
            // first.
            reader.readFully(payload);
            return payload;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a compact primitive in network byte order from the stream.
     */
    public byte[] ReadCompactPrimitive(int byteCount)
    {
        // Leading 0xFF bytes and the leading one bits of the next byte form a prefix that sets how
        // many full data bytes follow; the low bits left in that byte are the most significant
        // data bits.
        try {
            int prefixBytes = 0;
            int prefixBits = 1;
            byte b;
            while (true) {
                b = reader.readByte();

                if (b == (byte) 0xFF)
                {
                    prefixBytes++;
                    continue;
                }

                // Counts the leading one bits plus the terminating zero bit of the prefix.
                while ((prefixBits < 8) && ((b & (1 << (8 - prefixBits))) != 0))
                    prefixBits++;

                break;
            }

            // Example: 0x81 0x34 gives prefixBits 2 and dataBytes 1; the partial byte 0x01 goes to
            // index 1 and 0x34 to index 0, which is 0x0134. A lone 0x05 has no data bytes and
            // returns {0x05}.
            int dataBytes = (prefixBytes * 8) + prefixBits - prefixBytes - 1;

            int prefixStartByte = (1 << (8 - prefixBits)) - 1;
            byte partialByte = (byte)(prefixStartByte & b);

            int realDataLength = dataBytes;
            realDataLength += partialByte != 0 ? 1 : 0;

            // Values wider than the requested width, such as two significant bytes read through
            // ReadB7, fail with an IOException.
            if (realDataLength > byteCount)
                throw new IOException("Primitive doesn't fit in expected size (" + realDataLength + "/" + byteCount + ").");

            byte[] returnBytes = new byte[byteCount];

            // The partial byte, if present, has more significant bits than the full bytes that follow. It's appended as most significant byte.
            if (partialByte != 0)
                returnBytes[realDataLength - 1] = partialByte;

            // Data bytes arrive most significant first and are stored from the top index down.
            for (int i = 0; i < dataBytes; i++) {
                returnBytes[dataBytes - i - 1] = reader.readByte();
            }

            return returnBytes;

        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }


    public TkDateTime ReadDateTimeMin() {
        // A four-byte minute count, turned into a timestamp by DateTimeCodecUtils.
        return DateTimeCodecUtils.fromProtocolBinaryMin(ReadUInt32());
    }

    public TkDateTime ReadDateTimeMs() {
        return new TkDateTime(ReadUInt48());
    }


    public int ReadUByte() {
        byte[] data = ReadPrimitive(1);

        return data[0] & 0xFF;
    }

    public int ReadUInt16()
    {
        byte[] data = ReadPrimitive(2);

        return BitConverter.ToUInt16(data);
    }

    public long ReadUInt32()
    {
        byte[] data = ReadPrimitive(4);

        return BitConverter.ToUInt32(data);
    }

    public long ReadUInt48()
    {
        byte[] data = ReadPrimitive(6);

        return BitConverter.ToUInt48(data);
    }

    public byte[] ReadPrimitive(int length) {
        return ReadBytes(length);
    }


    public byte[] ReadShortBlob()
    {
        int length = ReadUByte();

        return ReadBytes(length);
    }


    @SneakyThrows
    public <T> List<T> ReadListWithLength(Class<T> tClass, Func1<PrimitivesReader, T, ? extends IOException> codec) {

        // The count is a compact primitive masked to 0 through 255.
        int listLength = ReadB7() & 0xFF;

        List<T> result = new ArrayList<>(listLength);

        for (int i = 0; i < listLength; i++)
        {
            result.add(codec.invoke(this));
        }

        return result;
    }

    /**
     * Queries the input stream for the available bytes.
     * @return the number of bytes that the stream can provide.
     */
    public int available() throws IOException {
        return reader.available();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
