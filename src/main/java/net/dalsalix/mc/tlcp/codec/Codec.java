/*
 * Base for the protocol codecs: read and write frame each body with a leading version value and
 * turn I/O failures into ProtocolException. Subclasses override readBody, writeBody or both; the
 * defaults throw UnsupportedOperationException, so a codec supports only the directions it
 * overrides. read rejects any version other than Version before readBody runs, and readBody
 * receives the version that was read.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;
import net.dalsalix.mc.tlcp.ProtocolException;

abstract public class Codec<T> {
    /**
     * Overall protocol version.
     */
    public static final int Version = 1;

    protected T readBody(PrimitivesReader reader, int version) throws UnsupportedEncodingException, ProtocolException {
        throw new UnsupportedOperationException();
    }

    protected void writeBody(PrimitivesWriter writer, T value, int version) {
        throw new UnsupportedOperationException();
    }

    @SneakyThrows
    public T read(InputStream stream) {
        final PrimitivesReader reader = new PrimitivesReader(stream);

        byte version;
        try {
            // Keeps the IOException handler below legal for the compiler.
            if (false) {
                throw (IOException) null;
            }
            version = reader.ReadB7();
        } catch (IOException e) {
            throw new ProtocolException(28, e);
        }

        if (version != Version) {
            throw new ProtocolException(27,
                "Unknown version " + version);
        }

        try {
            return readBody(reader, version);
        } catch (IOException e) {
            throw new ProtocolException(28, e);
        }
    }

    public void write(OutputStream stream, T value) throws ProtocolException {
        final PrimitivesWriter writer = new PrimitivesWriter(stream);
        try {
            // Keeps the IOException handler below legal for the compiler.
            if (false) {
                throw (IOException) null;
            }
            // The version goes out before the body, and writeBody is handed the same constant
            // rather than a caller-chosen value.
            writer.WriteByte((byte)Version);
            writeBody(writer, value, Version);
        } catch (IOException e) {
            throw new ProtocolException(28, e);
        }
    }
}
