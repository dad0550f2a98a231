package net.dalsalix.nfc;

import static net.dalsalix.crypt.CmacTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.desfire.DesfireUtils;
import net.dalsalix.util.BitConverter;

import org.junit.Test;

public class ApduTest {

    @Test
    public void parsesShortAndExtendedCases() {
        APDU a = APDU.parse(hex("00a4040002d27600"));
        assertEquals(0xa4, a.getIns());
        assertEquals(2, a.getLc());
        assertArrayEquals(hex("d276"), a.getData());
        assertEquals(256, a.getLe());
        assertNull(APDU.parse(hex("00b0000010")).getData());
        assertEquals(16, APDU.parse(hex("00b0000010")).getLe());
        APDU ext = APDU.parse(hex("80100000000002abcd0100"));
        assertArrayEquals(hex("abcd"), ext.getData());
        assertEquals(0x100, ext.getLe());
        for (String bad : new String[]{"00a4", "00a4040005d276", "00a4040002d27600ff", "00a40400000005ab"}) {
            try {
                APDU.parse(hex(bad));
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void bitConverterIsLittleEndianAndRejectsOverflow() {
        assertArrayEquals(hex("3412"), BitConverter.GetUInt16Bytes(0x1234));
        assertEquals(0xfffffffeL, BitConverter.ToUInt32(hex("feffffff")));
        assertEquals(0x563412, BitConverter.ToUInt24(BitConverter.GetUInt24Bytes(0x563412)));
        try {
            BitConverter.GetUInt16Bytes(0x10000);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    /** A tag that records each frame and answers from a queue. */
    static class FakeTag implements IsoDepConnection {
        final List<String> sent = new ArrayList<>();
        final ArrayDeque<byte[]> answers = new ArrayDeque<>();

        FakeTag(String... answers) {
            for (String a : answers) this.answers.add(hex(a));
        }

        public void close() {}
        public void connect() {}
        public String describe() { return "fake"; }
        public int getTimeout() { return 0; }
        public void setTimeout(int timeout) {}

        public byte[] transceive(byte[] data) {
            sent.add(Utils.getReadableUid(data));
            return answers.remove();
        }
    }

    /** A native-mode card gets unwrapped commands and its answers come back ISO-wrapped. */
    @Test
    public void desfireTranslationUnwrapsForNativeCards() throws IOException {
        FakeTag tag = new FakeTag("00", "00aabb");
        IsoDepConnection conn = DesfireUtils.translateDesfireToIso(tag);
        conn.connect();
        assertArrayEquals(hex("aabb9100"), conn.transceive(hex("906a00000101")));
        assertEquals("6A01", tag.sent.get(1));
    }

    /** Reads the NDEF message of a type 4 tag: CC file, then the NDEF file the CC names. */
    @Test
    public void type4TagReadsNdefFileNamedByCc() throws IOException {
        FakeTag tag = new FakeTag("9000", "9000", "000f20003b00340406e10400ff00009000",
                "9000", "00039000", "d101029000", "009000");
        DisconnectableNdefConnection ndef = Type4NdefTagClient.getInBackground(new Iso7816Client(tag));
        assertArrayEquals(hex("d10102"), ndef.getCachedNdefMessage());
        assertEquals(253, ndef.getMaxSize());
        assertEquals("00A4020002E103", tag.sent.get(1));
        assertEquals("00A4020002E104", tag.sent.get(3));
        assertEquals("00B0000203", tag.sent.get(5));
    }

    /** A connect whose CC read fails leaves nothing selected, so the next connect selects the application and CC again. */
    @Test
    public void type4TagConnectAfterFailedReadSelectsAgain() throws IOException {
        FakeTag tag = new FakeTag("9000", "9000", "6f00",
                "9000", "9000", "000f20003b00340406e10400ff00009000", "9000", "00039000", "d101029000");
        Type4NdefTagClient ndef = new Type4NdefTagClient(new Iso7816Client(tag));
        try {
            ndef.connect();
            fail();
        } catch (IOException expected) {
        }
        ndef.connect();
        assertArrayEquals(hex("d10102"), ndef.getCachedNdefMessage());
        assertEquals(tag.sent.subList(0, 2), tag.sent.subList(3, 5));
    }
}
