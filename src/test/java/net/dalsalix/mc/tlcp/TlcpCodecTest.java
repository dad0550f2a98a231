package net.dalsalix.mc.tlcp;

import static ai.unloc.unloc.testing.LegacyLock.message;
import static net.dalsalix.crypt.CmacTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ai.unloc.unloc.testing.LegacyLock;

import java.util.Arrays;
import java.util.List;

import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.CryptSubject;
import net.dalsalix.mc.tlcp.codec.MessageCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.manager.TapkeyMessageManager;
import net.dalsalix.mc.tlcp.model.Entity;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;

import org.junit.Test;

public class TlcpCodecTest {

    /** Records keep type, relation and payload; the record count is a compact primitive. */
    @Test
    public void messageRoundTrip() throws ProtocolException {
        TapkeyRecord[] many = new TapkeyRecord[200];
        Arrays.fill(many, new TapkeyRecord(RecordType.Command, hex("01")));
        many[0] = new TapkeyRecord(RecordType.Response, 7, hex("aabb"));
        TapkeyMessage read = CodecUtils.deserialize(message(many), new MessageCodec());
        assertEquals(200, read.getRecords().size());
        assertEquals(RecordType.Response, read.getRecords().get(0).getRecordType());
        assertEquals(Integer.valueOf(7), read.getRecords().get(0).getRelatesToRecordNo());
        assertArrayEquals(hex("aabb"), read.getRecords().get(0).getPayload());
    }

    @Test
    public void triggerLockCommandEncoding() throws ProtocolException {
        assertArrayEquals(hex("01024102000305"),
                CodecUtils.Serialize(new CommandCodec(0x34), new TriggerLockCommand(null, 5)));
        assertArrayEquals(hex("0103410200aabb02000105"),
                CodecUtils.Serialize(new CommandCodec(0x20), new TriggerLockCommand(hex("aabb"), 5)));
    }

    /** Lock 0102, TLCP 0x34, lock time 1000. */
    public static byte[] publicState(int nofPushRecords) {
        return LegacyLock.publicState(0, hex("0102"), 0x34, 1000, nofPushRecords);
    }

    @Test
    public void helloMessageOpensSession() throws ProtocolException {
        byte[] hello = message(new TapkeyRecord(RecordType.SessionNonce, hex("01010055")),
                new TapkeyRecord(RecordType.PublicState, publicState(2)));
        Session session = new TapkeyMessageManager(null, -1).processHelloMessage(null, hello);
        assertArrayEquals(hex("55"), session.getSessionNonce().getNonce());
        assertArrayEquals(hex("0102"), session.getPublicState().getId());
        assertEquals(0x34, session.getPublicState().getProtocolVersion());
        assertEquals(Long.valueOf(9), session.getPublicState().getRevocationListSerialNumber());
        assertTrue(session.isHasMoreCompletedPushRecords());
    }

    private static final byte[] KEY_REF = hex("0100aa00000000" + "0100bb00000000" + "0100cc" + "00000000");

    private static final SymmetricKey KEY = LegacyLock.key(KEY_REF, hex("2b7e151628aed2a6abf7158809cf4f3c"));
    private static final CertificateStore STORE = keyRef -> !Arrays.equals(keyRef, KEY_REF) ? null : KEY;

    /** A signed, encrypted response is decrypted and decoded; a forged signature is refused. */
    @Test
    public void cryptContainerRoundTripAndForgery() throws Exception {
        byte[] response = hex("01020701040001010005");   // TriggerLock response, code Ok, custom data 05
        byte[] inner = CodecUtils.SerializeRecord(new TapkeyRecord(RecordType.Response, response));
        byte[] container = CodecUtils.Serialize(new CryptContainerCodec(STORE, 0x34),
                new CryptSubject(true, true, KEY_REF, inner, null));

        List<Entity> entities = new TapkeyMessageManager(STORE, 0x34)
                .processResponseMessage(message(new TapkeyRecord(RecordType.CryptContainer, container)));
        Response decoded = (Response) entities.get(0);
        assertEquals(1, decoded.getResponseCode());
        assertArrayEquals(hex("05"), ((TriggerLockCommand.ResponseData) decoded.getExtraData()).getCustomData());

        container[container.length - 1] ^= 1;
        try {
            new TapkeyMessageManager(STORE, 0x34)
                    .processResponseMessage(message(new TapkeyRecord(RecordType.CryptContainer, container)));
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ProtocolException);
        }
    }
}
