/*
 * Reads and writes a card master file with a fixed layout. It starts with a 7-bit version, a
 * content flags byte from version 2 on, and a DataRef locating the table of contents. The artifact
 * content follows, then the table. Each table section holds an optional lock id and DataRefs
 * giving offset and length of that lock's artifacts within the same file. Writing appends content,
 * then the table, and patches the table's DataRef once its position is known. Reading follows that
 * DataRef back from the stream start.
 */
package net.dalsalix.mc.tlcp.codec.card;

import com.zallevo.mobile.utils.Action2;
import com.zallevo.mobile.utils.Func1;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.Codec;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.PrimitivesReader;
import net.dalsalix.mc.tlcp.codec.PrimitivesWriter;
import net.dalsalix.mc.tlcp.model.card.DataRef;
import net.dalsalix.mc.tlcp.model.card.LockCryptArtifacts;
import net.dalsalix.mc.tlcp.model.card.MasterFile;

public class MasterFileCodec extends Codec<MasterFile>
{
    /**
     * In a section flags byte only Multicast may be set, and a multicast section carries no lock
     * id. In the content flags only HasSectionFlags may be set, and it puts a flags byte before
     * every section.
     */
    private static final int TK_CARD_SECTION_FLAGS_Multicast = 0x01;
    private static final int TK_CARD_SECTION_FLAGS_RFU0 = 0xFE;
    private static final int TK_CARD_CONTENT_FLAGS_HasSectionFlags = 0x01;
    private static final int TK_CARD_CONTENT_FLAGS_RFU0 = 0xFE;

    /**
     * version is the format write produces; read accepts any file version up to
     * MaxSupportedVersion regardless of it.
     */
    public static final int MaxSupportedVersion = 2;
    private final int version;

    public MasterFileCodec(int version)
    {
        if (version > MaxSupportedVersion)
            throw new IllegalArgumentException();
        this.version = version;
    }

    private MasterFile readMasterFile(InputStream is) throws IOException, ProtocolException
    {
        // The mark lets the stream rewind to the file start, which the TOC offset counts from. The
        // header read before reset must stay within the mark limit for reset to succeed.
        BufferedInputStream bis = new BufferedInputStream(is);
        bis.mark(100000);
        PrimitivesReader r = new PrimitivesReader(bis);

        byte mfVersion = r.ReadB7();
        if (mfVersion > MaxSupportedVersion)
            throw new ProtocolException(0, "version mismatch");
        int tocFlags = 0;
        if (mfVersion >= 2)
        {
            tocFlags = r.ReadUByte();
            if ((tocFlags & (~TK_CARD_CONTENT_FLAGS_HasSectionFlags)) != 0)
                throw new ProtocolException(0, "unexpected flags.");
        }

        // Only a reference inside this same file with explicit offset and length can be followed
        // here.
        DataRef tocRef = new DataRefCodec().read(bis);
        if (tocRef.getAid() != null || tocRef.getFileId() != null || tocRef.getOffset() == null || tocRef.getLength() == null)
            throw new ProtocolException(0, "unsupported data ref");

        bis.reset();
        long toSkip = tocRef.getOffset();
        // skip may return fewer bytes than asked, hence the loop; a result of zero or less is
        // treated as end of stream.
        while (toSkip > 0)
        {
            long skipped = bis.skip(toSkip);
            if (skipped <= 0)
                throw new EOFException();
            toSkip -= skipped;
        }

        byte[] tocData = r.ReadBytes(tocRef.getLength());
        List<Map.Entry<byte[], List<DataRef>>> toc = ReadToc(tocData, tocFlags);
        List<LockCryptArtifacts> lockCryptArtifacts = ReadContent(bis, toc);
        return new MasterFile(lockCryptArtifacts);
    }

    @Override
    @SneakyThrows
    public MasterFile read(InputStream is)
    {
        try
        {
            return readMasterFile(is);
        }
        catch (IOException e)
        {
            throw new ProtocolException(0, e);
        }
    }

    /**
     * Gives one LockCryptArtifacts per TOC section, in table order, with the section's lock id
     * (null for multicast) and null artifacts; the DataRefs and bis are not read.
     */
    private List<LockCryptArtifacts> ReadContent(BufferedInputStream bis, List<Map.Entry<byte[],List<DataRef>>> toc)
    {
        List<LockCryptArtifacts> result = new ArrayList<LockCryptArtifacts>();
        for (Map.Entry<byte[],List<DataRef>> entry : toc)
        {
            result.add(new LockCryptArtifacts(entry.getKey(), null));
        }
        return result;
    }

    /**
     * Parses sections until the TOC bytes run out, since ByteArrayInputStream.available gives the
     * bytes left. Without HasSectionFlags, flags stay 0 and every section has a lock id.
     */
    private List<Map.Entry<byte[], List<DataRef>>> ReadToc(byte[] tocData, int tocFlags) throws IOException {
        List<Map.Entry<byte[], List<DataRef>>> result = new ArrayList<Map.Entry<byte[], List<DataRef>>>();
        final InputStream is = new ByteArrayInputStream(tocData);
        final PrimitivesReader dataReader = new PrimitivesReader(is);
        while (is.available() > 0)
        {
            int flags = 0;
            byte[] lockId = null;
            if ((tocFlags & TK_CARD_CONTENT_FLAGS_HasSectionFlags) != 0)
            {
                flags = dataReader.ReadUByte();
                if ((flags & TK_CARD_SECTION_FLAGS_RFU0) != 0)
                    throw new IOException(new ProtocolException(0, "unexpected flags."));
            }
            if ((flags & TK_CARD_SECTION_FLAGS_Multicast) == 0)
                lockId = dataReader.ReadBlob();
            List<DataRef> dataRefs = dataReader.ReadListWithLength(DataRef.class, new Func1<PrimitivesReader, DataRef, IOException>()
            {
                @Override
                @SneakyThrows
                public DataRef invoke(PrimitivesReader reader) {
                    try
                    {
                        // Keeps the ProtocolException handler below legal for the compiler.
                        if (false) {
                            throw (ProtocolException) null;
                        }
                        return new DataRefCodec().read(is);
                    }
                    catch (ProtocolException e)
                    {
                        throw new IOException(e);
                    }
                }
            });
            Map.Entry<byte[], List<DataRef>> entry = new AbstractMap.SimpleEntry<byte[], List<DataRef>>(lockId, dataRefs);
            result.add(entry);
        }
        return result;
    }

    /**
     * Builds the whole file in memory and overwrites the placeholder TOC reference at the end.
     */
    private byte[] serializeMasterFile(MasterFile value) throws ProtocolException
    {
        try
        {
            // Keeps the IOException handler below legal for the compiler.
            if (false) {
                throw (IOException) null;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrimitivesWriter w = new PrimitivesWriter(bos);

            int tocFlags = 0;
            // The placeholder has non-null offset and length like the final reference, so both
            // encode with flags 0x03 and two 16-bit fields and the overwrite has the same size.
            final DataRef tocRef = new DataRef(null, null, 0, 0);

            w.WriteB7((byte)version);
            if (version >= 2)
            {
                tocFlags = TK_CARD_CONTENT_FLAGS_HasSectionFlags;
                w.WriteByte((byte) tocFlags);
            }
            int fixupTocRef = bos.toByteArray().length;
            new DataRefCodec().write(bos, tocRef);

            List<Map.Entry<byte[], List<DataRef>>> toc = WriteContent(bos, value.getCryptArtifacts());
            // The TOC starts where the content ends; this position, counted from the file start,
            // becomes the TOC offset that read skips to after its reset.
            int prevLength = bos.toByteArray().length;
            WriteToc(w, toc, tocFlags);

            int end = bos.toByteArray().length;
            tocRef.setOffset(prevLength);
            tocRef.setLength(end - prevLength);
            // With a 20-byte TOC starting at byte 57, the reference becomes offset 57, length 20,
            // and replaces the placeholder bytes at fixupTocRef.
            byte[] tocRefBytes = CodecUtils.Serialize(new DataRefCodec(), tocRef);
            byte[] buff = bos.toByteArray();
            System.arraycopy(tocRefBytes, 0, buff, fixupTocRef, tocRefBytes.length);
            return buff;
        } catch (IOException e) {
            throw new ProtocolException(0, e);
        }
    }

    @Override
    public void write(OutputStream os, MasterFile value) throws ProtocolException
    {
        // The file is finished in a buffer before anything reaches os, because the TOC reference
        // is known only at the end.
        byte[] buff = serializeMasterFile(value);
        try
        {
            os.write(buff);
        }
        catch (IOException ioe)
        {
            throw new ProtocolException(0, ioe);
        }
    }

    /**
     * Mirrors ReadToc. A flags byte is written only with HasSectionFlags, with Multicast set for a
     * null lock id, and other sections get their lock id blob. Then comes the length-prefixed list
     * of DataRefs, each serialized separately and written as raw bytes.
     */
    private void WriteToc(PrimitivesWriter w, List<Map.Entry<byte[], List<DataRef>>> toc, int tocFlags)
    {
        for (Map.Entry<byte[], List<DataRef>> sectionToc : toc)
        {
            int flags = 0;
            if ((tocFlags & TK_CARD_CONTENT_FLAGS_HasSectionFlags) != 0)
            {
                if (sectionToc.getKey() == null)
                    flags |= TK_CARD_SECTION_FLAGS_Multicast;
                w.WriteByte((byte) flags);
            }
            if ((flags & TK_CARD_SECTION_FLAGS_Multicast) == 0)
                w.WriteBlob(sectionToc.getKey());
            w.WriteListWithLength(sectionToc.getValue(), new Action2<DataRef, PrimitivesWriter, IOException>()
            {
                @Override
                @SneakyThrows
                public void invoke(DataRef dataRef, PrimitivesWriter dataRefWriter)
                {
                    try
                    {
                        dataRefWriter.WriteBytes(CodecUtils.Serialize(new DataRefCodec(), dataRef));
                    }
                    catch (ProtocolException e)
                    {
                        throw new IOException(e);
                    }
                }
            });
        }
    }

    /**
     * A null list gives an empty TOC, and a lock with null artifacts gives a section with no
     * DataRefs.
     */
    private List<Map.Entry<byte[], List<DataRef>>> WriteContent(ByteArrayOutputStream os, List<LockCryptArtifacts> artifactsList)
    {
        List<Map.Entry<byte[], List<DataRef>>> result = new ArrayList<Map.Entry<byte[], List<DataRef>>>();
        if (artifactsList == null)
            return result;
        for (LockCryptArtifacts artifacts : artifactsList)
        {
            List<DataRef> dataRefs = new ArrayList<DataRef>();
            if (artifacts.getCryptArtifacts() != null)
            {
                for (byte[] blob : artifacts.getCryptArtifacts())
                {
                    // Each artifact is appended to the content and referenced by offset and length.
                    int offset = os.toByteArray().length;

                    os.write(blob, 0, blob.length);
                    // Null AID and file id mean same app and same file. Blobs of 10 and 4 bytes
                    // appended at position 30 give (30, 10) and (40, 4).
                    dataRefs.add(new DataRef(null, null, offset, blob.length));
                }
            }
            Map.Entry<byte[], List<DataRef>> entry = new AbstractMap.SimpleEntry<byte[], List<DataRef>>(artifacts.getLockId(), dataRefs);
            result.add(entry);
        }
        return result;
    }
}
