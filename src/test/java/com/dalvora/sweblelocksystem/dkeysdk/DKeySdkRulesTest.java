package com.dalvora.sweblelocksystem.dkeysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvora.sweblelocksystem.dkeysdk.association.controller.HexUtils;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.ble.ScanRecordData;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.database.CryptoHelper;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketCodec;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dKey SDK's packet codec, session cipher and scan-record rules. */
@RunWith(RobolectricTestRunner.class)
public class DKeySdkRulesTest {

    @Test
    public void packetsEncodeAndDecodeAndLongOnesArriveInChunks() {
        PacketCodec.reset();
        byte[] ack = new AckResponse(ResponseCode.SUCCESS, PacketType.UNLOCK_CMD).toBytes();
        assertArrayEquals(new byte[]{0x51, 2, 0, 0x03}, ack);
        AckResponse parsed = (AckResponse) PacketCodec.parsePacket(ack, 26, 16);
        assertEquals(ResponseCode.SUCCESS, parsed.getStatus());
        assertEquals(PacketType.UNLOCK_CMD, parsed.getRequestType());

        // Detector info: a continuation chunk (bit 7 set, 15 payload bytes), then the closing one.
        byte[] first = {(byte) 0x95, 0, 0, 0x04, (byte) 0xD2, 1, 0, 'D', 'o', 'o', 'r', 0, 0, 0, 0, 0};
        assertTrue(PacketCodec.parsePacket(first, 26, 16).isContinuation());
        CmdResponse info = PacketCodec.parsePacket(new byte[]{0x15, 4, 0, 0, 0, 0}, 26, 16);
        assertEquals("Door", ((DetectorInfoCmd) info).getName().trim());

        // A length byte past the packet's end is refused.
        assertNull(PacketCodec.parsePacket(new byte[]{0x51, 5, 0, 3}, 26, 16));
    }

    @Test
    public void sessionCipherIsUndoneByATwinWithTheSameKeysInBothDirections() {
        byte[] keys = new byte[32], iv = new byte[16];
        for (int i = 0; i < 32; i++) keys[i] = (byte) (i * 7 + 1);
        for (int i = 0; i < 16; i++) iv[i] = (byte) (200 - i);
        CryptoHelper app = new CryptoHelper(keys, iv.clone()), lock = new CryptoHelper(keys, iv.clone());
        app.setProtocolVersion(26);
        lock.setProtocolVersion(26);
        byte[] plain = "handshakecheck!!".getBytes();
        for (int round = 0; round < 2; round++) {
            byte[] sent = app.encrypt(plain.clone());
            assertFalse(java.util.Arrays.equals(plain, sent));
            assertArrayEquals(plain, lock.encryptData(sent));
            assertArrayEquals(plain, app.decrypt(lock.decryptData(plain.clone())));
        }
        assertFalse(java.util.Arrays.equals(app.hashTriple(iv.clone()), app.hashSingle(iv.clone())));
        assertArrayEquals(app.hashTriple(iv.clone()), lock.hashTriple(iv.clone()));
    }

    @Test
    public void scanRecordsGiveTheIdFromTheNameAndTheModeFromTheService() {
        assertEquals(1234, PacketCodec.parseDeviceIdFromName(new ScanRecordData(null, "000004D2")));
        assertEquals(-1, PacketCodec.parseDeviceIdFromName(new ScanRecordData(null, "Door")));
        assertEquals("000004d2", HexUtils.toHex8(1234));
        ScanRecordData normal = new ScanRecordData("e7a60001-6639".getBytes(), "000004D2");
        ScanRecordData association = new ScanRecordData("e7a60002-6639".getBytes(), "000004D2");
        ScanRecordData setup = new ScanRecordData("e7a60003-6639".getBytes(), "000004D2");
        assertFalse(PacketCodec.isAssociationMode(normal) || PacketCodec.isSetupModeFromScan(normal));
        assertTrue(PacketCodec.isAssociationMode(association));
        assertTrue(PacketCodec.isSetupModeFromScan(setup));
    }
}
