package net.dalsalix.mc.tlcp.codec.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.model.card.LockCryptArtifacts;
import net.dalsalix.mc.tlcp.model.card.MasterFile;

import org.junit.Test;

public class MasterFileCodecTest {

    /** The TOC written after the content is found again through the patched TOC reference. */
    @Test
    public void sectionsPerLockSurviveARoundTripAndMulticastOnlyFromVersion2() throws Exception {
        MasterFile file = new MasterFile(Arrays.asList(
                new LockCryptArtifacts(new byte[]{1, 2}, Arrays.asList(new byte[10], new byte[20])),
                new LockCryptArtifacts(null, Collections.singletonList(new byte[]{7}))));

        byte[] v2 = CodecUtils.Serialize(new MasterFileCodec(2), file);
        // Version, TOC flags, then the TOC reference: flags 0x03, offset 38 (2 + 5 + 10 + 20 + 1), length.
        assertArrayEquals(new byte[]{2, 1, 3, 38, 0}, Arrays.copyOf(v2, 5));
        List<LockCryptArtifacts> read = CodecUtils.deserialize(v2, new MasterFileCodec(2)).getCryptArtifacts();
        assertEquals(2, read.size());
        assertArrayEquals(new byte[]{1, 2}, read.get(0).getLockId());
        assertNull(read.get(1).getLockId());

        // Before version 2 there are no section flags: a null lock id is written as an empty one.
        byte[] v1 = CodecUtils.Serialize(new MasterFileCodec(1), file);
        assertArrayEquals(new byte[0], CodecUtils.deserialize(v1, new MasterFileCodec(2)).getCryptArtifacts().get(1).getLockId());

        v2[0] = 3;
        try {
            CodecUtils.deserialize(v2, new MasterFileCodec(2));
            fail();
        } catch (ProtocolException expected) {
        }
    }
}
