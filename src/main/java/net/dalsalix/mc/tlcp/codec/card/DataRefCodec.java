/*
 * Encodes a reference to a byte range as a flags byte followed by an optional 16-bit offset,
 * 16-bit length, 16-bit file id and an AID blob, in that order. A set flag bit means the field is
 * absent and read back as null, so read and write must keep the same bit meanings and field order.
 */
package net.dalsalix.mc.tlcp.codec.card;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.Codec;
import net.dalsalix.mc.tlcp.codec.PrimitivesReader;
import net.dalsalix.mc.tlcp.codec.PrimitivesWriter;
import net.dalsalix.mc.tlcp.model.card.DataRef;

public class DataRefCodec extends Codec<DataRef>
{
    /**
     * A set bit omits its field: SameApp drops the AID, SameFile the file id, FollowingThis the
     * offset, NoLength the length.
     */
    private static final int FLAG_SameApp = 0x01;
    private static final int FLAG_SameFile = 0x02;
    private static final int FLAG_FollowingThis = 0x04;
    private static final int FLAG_NoLength = 0x08;

    @Override
    @SneakyThrows
    public DataRef read(InputStream is)
    {
        try
        {
            // Keeps the IOException handler below legal for the compiler.
            if (false) {
                throw (IOException) null;
            }
            PrimitivesReader r = new PrimitivesReader(is);
            int flags = r.ReadUByte();
            Integer offset = null;
            if ((flags & FLAG_FollowingThis) == 0)
                offset = r.ReadUInt16();

            Integer length = null;
            if ((flags & FLAG_NoLength) == 0)
                length = r.ReadUInt16();

            Integer fid = null;
            if ((flags & FLAG_SameFile) == 0)
                fid = r.ReadUInt16();

            byte[] aid = null;
            if ((flags & FLAG_SameApp) == 0)
                aid = r.ReadBlob();
            return new DataRef(aid, fid, offset, length);
        }
        catch (IOException e)
        {
            // IOExceptions become ProtocolException with code 0; @SneakyThrows lets it leave read
            // without a throws clause.
            throw new ProtocolException(0, e);
        }
    }

    @Override
    public void write(OutputStream os, DataRef value) throws ProtocolException {
        PrimitivesWriter w = new PrimitivesWriter(os);
        // DataRef(null, null, 0, 0) gives flags 0x03 followed by offset and length. A zero value
        // is still written, since only null omits a field.
        int flags = 0;
        if (value.getAid() == null)
            flags |= FLAG_SameApp;
        if (value.getFileId() == null)
            flags |= FLAG_SameFile;
        if (value.getOffset() == null)
            flags |= FLAG_FollowingThis;
        if (value.getLength() == null)
            flags |= FLAG_NoLength;
        try
        {
            // Keeps the IOException handler below legal for the compiler.
            if (false) {
                throw (IOException) null;
            }
            w.WriteByte((byte)flags);
            if (value.getOffset() != null)
                w.WriteUInt16(value.getOffset());
            if (value.getLength() != null)
                w.WriteUInt16(value.getLength());
            if (value.getFileId() != null)
                w.WriteUInt16(value.getFileId());
            if (value.getAid() != null)
                w.WriteBlob(value.getAid());
        }
        catch (IOException e)
        {
            throw new ProtocolException(0, e);
        }
    }
}
