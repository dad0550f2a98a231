package com.dalvora.sweblelocksystem.dkeysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ai.unloc.unloc.testing.DartSide;
import com.dalvora.sweblelocksystem.dkeysdk.api.CentralLockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.api.LockSystem;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.EventBlobFactory;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.HexUtils;
import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager;
import com.dalvora.sweblelocksystem.dkeysdk.b.response.AckResponse;
import com.dalvora.sweblelocksystem.dkeysdk.ble.BleConnectionManager;
import com.dalvora.sweblelocksystem.dkeysdk.ble.ScanRecordData;
import com.dalvora.sweblelocksystem.dkeysdk.command.ChangeModeCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.DetectorInfoCmd;
import com.dalvora.sweblelocksystem.dkeysdk.command.MasterPinReplyCmd;
import com.dalvora.sweblelocksystem.dkeysdk.database.CryptoHelper;
import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.event.KeyStatusReportEvent;
import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.DetectorSide;
import com.dalvora.sweblelocksystem.dkeysdk.model.DeviceType;
import com.dalvora.sweblelocksystem.dkeysdk.model.DoorType;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyFeatures;
import com.dalvora.sweblelocksystem.dkeysdk.model.KeyType;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketCodec;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;
import com.dalvora.sweblelocksystem.dkeysdk.model.ResponseCode;
import com.dalvora.sweblelocksystem.dkeysdk.model.SwVersion;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.DoorLockProcedure;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.Procedure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dKey SDK's packet codec, session cipher, scan-record, event-blob and procedure rules. */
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

    @Test
    public void masterPinReplyPadsThePinToTheEightBytesItsLengthByteGives() {
        assertArrayEquals(new byte[]{0x08, 8, '1', '2', '3', '4', 0, 0, 0, 0}, new MasterPinReplyCmd("1234").toBytes());
    }

    @Test
    public void statusReportBlobCarriesNonAsciiExtraDataAsItsUtf8Bytes() {
        KeyStatusReportEvent report = new KeyStatusReportEvent("2026-01-01 10:00:00.000+0000", 0x01, "AB", "1.2\u00e9", "0000001234", 0);
        // Report type, then the extra data's UTF-8 bytes (é takes two), then the data as given.
        assertEquals("01" + "312E32C3A9" + "AB", EventBlobFactory.createBlob(report, new java.util.Date()));
    }

    // A door lock procedure past the master PIN and idle again after a mode change. With no BLE
    // session the authenticator refuses every send, so only the procedure's own state moves.
    static DoorLockProcedure idleDoorLock(int protocol) {
        new EventBroadcaster(RuntimeEnvironment.getApplication());
        new BleConnectionManager(RuntimeEnvironment.getApplication());
        SweDevice lock = new SweDevice(1234, "AA:00:00:00:00:07");
        lock.setProtocolVersion(protocol);
        DoorLockProcedure door = new DoorLockProcedure(new AuthenticationManager(null), lock);
        door.handleResponse(ack(PacketType.MASTER_PIN_REQ_REPLY_CMD, protocol));
        door.changeMode(ChangeModeCmd.Mode.CHANGE_MODE_LOCK_MODE);
        door.handleResponse(ack(PacketType.CHANGE_MODE_CMD, protocol));
        return door;
    }

    static CmdResponse ack(PacketType request, int protocol) {
        PacketCodec.reset();
        return PacketCodec.parsePacket(new AckResponse(ResponseCode.SUCCESS, request).toBytes(), protocol, 16);
    }

    @Test
    public void doorLockTakesTheNextOperationAfterAProtocolV5UnassociateAnswer() {
        DoorLockProcedure door = idleDoorLock(22);
        int[] status = {-1};
        door.unassociateWithCallback(0x5678, KeyType.NORMAL_KEY, s -> status[0] = s);
        // Lock id 3, four unused bytes, then the serial of the removed key.
        assertTrue(door.handleResponse(PacketCodec.parsePacket(new byte[]{0x56, 10, 0, 3, 0, 0, 0, 0, 0, 0, 0x56, 0x78}, 22, 16)));
        assertEquals(0, status[0]);
        assertTrue(door.requestStatistics(1234));
    }

    @Test
    public void doorLockFinishesALockHashKeyConfigOnAProtocol23LockWithoutTheDefaultHash() {
        DoorLockProcedure door = idleDoorLock(23);
        KeyFeatures features = new KeyFeatures();
        features.setLockHashRequired(true);
        assertTrue(door.updateDeviceConfig(0x5678, DoorType.FRONT_DOOR, DetectorSide.DETECTOR_OUTSIDE, "Anna", features, KeyType.NORMAL_KEY));
        door.handleResponse(ack(PacketType.CREATE_DEVICE_CONFIG_CMD, 23));
        assertTrue(door.requestStatistics(1234));
    }

    @Test
    public void detachedUnlockReportingLateLeavesTheQueuedUnlockInTheDetectorSlot() {
        CentralLockSystem system = new CentralLockSystem(RuntimeEnvironment.getApplication(), new SwVersion("2.0.1"), DeviceType.ANDROID_KEY_APP, "ai.unloc.unloc");
        system.appEnteredForeground();
        SweDevice lock = new SweDevice(1234, "AA:00:00:00:00:07");
        system.unlockDetector(lock, LockSystem.UnlockRequest.DIRECT);
        Procedure first = lock.getProcedure();
        // A second unlock queues behind the first, which is detached after 2 s for a new one.
        system.unlockDetector(lock, LockSystem.UnlockRequest.DIRECT);
        assertTrue(DartSide.runUntil(() -> lock.getProcedure() != null && lock.getProcedure() != first, 5000));
        Procedure second = lock.getProcedure();
        // The detached unlock only reports now; the new one keeps the slot until it ends itself.
        first.notAssociated();
        assertSame(second, lock.getProcedure());
        second.notAssociated();
    }
}
