// Stand-in for a lock of the legacy lock SDK (a device, not rebuilt), the lock's side of the SDK's BLE path: it
// answers the transport hello, takes the phone's frames (payload, then its frame id and the last id it got), joins
// them into the length-prefixed messages of TkBtStream, and sends its answers back in 20-byte frames. To the empty
// message that opens a session it sends its TLCP hello (a session nonce and its public state). It answers each plain
// command record with a Response of the command's type and code 1 (GetPushRecords: no records), and each command sealed
// in a crypt container with a TriggerLock Response of code `triggerCode`, sealed (signed and encrypted) with its key:
// it doesn't open the phone's container (the SDK's codec reads only the lock's direction), a mobile key's command is
// the trigger. Control events get no response record. `records` lists every record type received, in order.
//   LockDevice d = new LockDevice(app, address); LegacyLock lock = new LegacyLock(d::sendNotification, id, tlcpVersion, key);
//   d.serviceUuid(SERVICE).manufacturerData(0x1234, advert).gatt(SERVICE, TX, RX, lock).advertise();
package ai.unloc.unloc.testing;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.CryptSubject;
import net.dalsalix.mc.tlcp.codec.MessageCodec;
import net.dalsalix.mc.tlcp.codec.PrimitivesWriter;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

public class LegacyLock implements Function<byte[], byte[]> {
    /** The service of the SDK's setting tk_ble_service_uuid; the phone writes TX, the lock notifies RX. */
    public static final String SERVICE = "8465bd28-8c66-448d-8f55-4b153defaf0d";
    public static final String TX = "84650003-8c66-448d-8f55-4b153defaf0d";
    public static final String RX = "84650002-8c66-448d-8f55-4b153defaf0d";

    public final List<RecordType> records = Collections.synchronizedList(new ArrayList<>());
    public int triggerCode = 1;

    private final Consumer<byte[]> notify;
    private final byte[] hello;
    private final SymmetricKey key;
    private final int tlcpVersion;
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    private int lastFromPhone = 0x7f, lastFromLock;

    /** A lock with that id and TLCP version whose clock is right, outside admin mode, with no push records. */
    public LegacyLock(Consumer<byte[]> notify, byte[] id, int tlcpVersion, SymmetricKey key) {
        this.notify = notify;
        this.key = key;
        this.tlcpVersion = tlcpVersion;
        byte[] publicState = publicState(0, id, tlcpVersion, System.currentTimeMillis() - 946684800000L, 0);
        try {
            hello = message(new TapkeyRecord(RecordType.SessionNonce, new byte[] {1, 1, 0, 0x55}),
                    new TapkeyRecord(RecordType.PublicState, publicState));
        } catch (ProtocolException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] message(TapkeyRecord... records) throws ProtocolException {
        return CodecUtils.SerializeMessage(new TapkeyMessage(Arrays.asList(records)));
    }

    /** A public state: codec version 1, flags, id, TLCP version, lock time (ms since 2000), reboot reason, push record slots. */
    public static byte[] publicState(int flags, byte[] id, int tlcpVersion, long timeMs, int nofPushRecords) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrimitivesWriter w = new PrimitivesWriter(out);
        w.WriteByte((byte) 1);
        w.WriteByte((byte) flags);
        w.WriteBlob(id);
        w.WriteUInt16(tlcpVersion);
        w.WriteUInt48(timeMs);
        w.WriteUInt32(9);
        w.WriteUInt16(nofPushRecords);
        return out.toByteArray();
    }

    @Override
    public byte[] apply(byte[] frame) {
        int n = frame.length;
        if (n >= 2 && (frame[n - 1] & 0xff) == 0xff) {
            // Transport hello: version 2, frames of 20 bytes, a window of 16. It opens a new
            // connection, whose frame counters and stream start afresh.
            lastFromPhone = 0x7f;
            lastFromLock = 0;
            stream.reset();
            return new byte[] {1, 2, 20, 0, 16, 0, (byte) 0xff};
        }
        int id = n < 2 ? 0x7f : frame[n - 2] & 0x7f;
        if (id == 0x7f || id == lastFromPhone) return null;
        lastFromPhone = id;
        stream.write(frame, 0, n - 2);
        byte[] got = stream.toByteArray();
        if (got.length < 2 || got.length < 2 + (got[0] & 0xff) + ((got[1] & 0xff) << 8)) return null;
        stream.reset();
        byte[] in = Arrays.copyOfRange(got, 2, got.length);
        try {
            send(in.length == 0 ? hello : answer(CodecUtils.deserialize(in, new MessageCodec())));
        } catch (ProtocolException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** An AES key with CMAC-8 signatures, as the server hands it out. */
    public static SymmetricKey key(byte[] keyRef, byte[] key) {
        return new SymmetricKey() {
            public SymmetricCipherAlgorithm getCipherAlgorithm() { return SymmetricCipherAlgorithm.Aes; }
            public HashAlgorithm getHashAlgorithm() { return HashAlgorithm.Cmac8; }
            public byte[] getKey() { return key; }
            public byte[] getKeyRef() { return keyRef; }
        };
    }

    private byte[] answer(TapkeyMessage message) throws ProtocolException {
        List<TapkeyRecord> out = new ArrayList<>();
        for (TapkeyRecord record : message.getRecords()) {
            records.add(record.getRecordType());
            if (record.getRecordType() == RecordType.CryptContainer) {
                byte[] response = CodecUtils.SerializeRecord(new TapkeyRecord(RecordType.Response, new byte[] {1, 2, 7, (byte) triggerCode, 1, 0, 0}));
                out.add(new TapkeyRecord(RecordType.CryptContainer, CodecUtils.Serialize(new CryptContainerCodec(
                        ref -> Arrays.equals(ref, key.getKeyRef()) ? key : null, tlcpVersion), new CryptSubject(true, true, key.getKeyRef(), response, null))));
            } else if (record.getRecordType() == RecordType.Command) {
                out.add(new TapkeyRecord(RecordType.Response, new byte[] {1, 0, (byte) (record.getPayload()[2] == 7 ? 4 : 1), 1}));
            }
        }
        return message(out.toArray(new TapkeyRecord[0]));
    }

    private void send(byte[] message) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(message.length & 0xff);
        s.write(message.length >> 8);
        s.writeBytes(message);
        byte[] all = s.toByteArray();
        for (int i = 0; i < all.length; i += 18) {
            byte[] chunk = Arrays.copyOfRange(all, i, Math.min(all.length, i + 18) + 2);
            lastFromLock = (lastFromLock + 1) % 0x7f;
            chunk[chunk.length - 2] = (byte) lastFromLock;
            chunk[chunk.length - 1] = (byte) lastFromPhone;
            notify.accept(chunk);
        }
    }
}
