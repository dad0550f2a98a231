// Stand-in for the locks of each vendor (devices, not rebuilt): a LockDevice set up to advertise and
// answer as that vendor's lock does, for the start's script (`lock VENDOR ADDRESS`) and the tests.
//   postlogi        lock id 1234 (manufacturer data 65535), accepts the 40-byte key 00 01 .. 27
//   fridayhome      uno lock, manufacturer id 0AFF0102; answers each whole 30-byte message
//   easyaccess      named Easy_Access7; echoes each frame with status 0 and the next sequence byte
//   salto_xs        advertises JustinBle.SERVICE, accepts the key 01 02 AA BB (result 0, audit trail 0A), rejects others (1)
//   danalock        serial 12:34:56:78:9a:bc, login token 07 07 07 (battery 57 % in its advertisement)
//   dormakaba_dkey  id 1234, session keys 01 08 0F .. (32 bytes, i * 7 + 1)
package ai.unloc.unloc.testing;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.Function;

import com.saltosystems.justinmobile.sdk.ble.JustinBle;

public class Locks {
    public static final byte[] POSTLOGI_KEY = bytes(40, 0);
    public static final byte[] SALTO_KEY = {0x01, 0x02, (byte) 0xaa, (byte) 0xbb};
    public static final byte[] DANALOCK_SERIAL = {0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc};
    public static final byte[] DANALOCK_TOKEN = {7, 7, 7};
    /** A danalock advertisement whose CRC holds, with battery 57 %. */
    public static final byte[] DANALOCK_ADVERTISEMENT = HexFormat.of().parseHex("03123456789abc004a570100040039000000000000000000");
    public static final byte[] DKEY_SESSION_KEYS = new byte[32];

    static {
        for (int i = 0; i < 32; i++) DKEY_SESSION_KEYS[i] = (byte) (i * 7 + 1);
    }

    public static byte[] bytes(int n, int first) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (first + i);
        return b;
    }

    public static LockDevice create(Application app, String vendor, String address) {
        switch (vendor) {
            case "postlogi": return postlogi(app, address, POSTLOGI_KEY);
            case "fridayhome": return fridayhome(app, address);
            case "easyaccess": return easyaccess(app, address, 0);
            case "salto_xs": return salto(app, address, SALTO_KEY);
            case "danalock": return danalock(app, address, new DanalockLock(address, DANALOCK_SERIAL, DANALOCK_TOKEN));
            case "dormakaba_dkey": return new DKeyLock(app, address, 1234, DKEY_SESSION_KEYS, 0).device;
            default: throw new IllegalArgumentException("no lock stand-in for " + vendor);
        }
    }

    /** Postlogi: the key comes in packets [index, isLast, 17 bytes...]; the lock answers 0x01 when it is its key. */
    public static LockDevice postlogi(Application app, String address, byte[] expectedKey) {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        Function<byte[], byte[]> lock = packet -> {
            got.write(packet, 2, packet.length - 2);
            if (packet[1] == 0) return null;
            byte[] key = got.toByteArray();
            got.reset();
            return new byte[]{(byte) (Arrays.equals(key, expectedKey) ? 0x01 : 0x02)};
        };
        return new LockDevice(app, address).manufacturerData(65535, new byte[]{(byte) 0xd2, 0x04, 0, 0})
                .gatt("A739BB10-F6CD-1692-994A-D66D9E0CE048", "A739bb17-F6CD-1692-994A-D66d9E0CE048",
                        "A739bb15-F6CD-1692-994A-D66d9E0CE048", lock).advertise();
    }

    /** Fridayhome uno: messages come in chunks of 20; once a whole 30-byte message is in, the lock answers [n, n + 3 bytes]. */
    public static LockDevice fridayhome(Application app, String address) {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        return new LockDevice(app, address).manufacturerData(1050, new byte[]{0x0a, (byte) 0xff, 1, 2})
                .gatt("0000fe3f-0000-1000-8000-00805f9b34fb", "00000002-0000-1000-8000-00805f9b34fb",
                        "00000003-0000-1000-8000-00805f9b34fb", chunk -> {
                            got.write(chunk, 0, chunk.length);
                            if (got.size() < 30) return null;
                            byte first = got.toByteArray()[0];
                            got.reset();
                            return new byte[]{4, first, 1, 2, 3, 4, 5, 6};
                        }).advertise();
    }

    /** EasyAccess: frames [command, keyNo, 0, status, payload]; the lock answers with `status` and the next sequence byte. */
    public static LockDevice easyaccess(Application app, String address, int status) {
        return new LockDevice(app, address).name("Easy_Access7")
                .gatt("f0b3fea0-7c4d-406f-b8c5-67afa5e0118c", "f0b3eadc-7c4d-406f-b8c5-67afa5e0118c",
                        "f0b3eadc-7c4d-406f-b8c5-67afa5e0118c", frame -> {
                            byte[] reply = Arrays.copyOf(frame, 20);
                            reply[3] = (byte) status;
                            reply[4] = (byte) (frame[4] + 1);
                            return reply;
                        }).advertise();
    }

    /** Salto: the SDK writes the key; the lock answers [result, audit...], 0 = accepted (its key), 1 = rejected. */
    public static LockDevice salto(Application app, String address, byte[] expectedKey) {
        return new LockDevice(app, address).serviceUuid(JustinBle.SERVICE)
                .gatt(JustinBle.SERVICE, JustinBle.KEY_CHAR, JustinBle.RESULT_CHAR,
                        key -> new byte[]{(byte) (Arrays.equals(key, expectedKey) ? 0 : 1), 0x0a}).advertise();
    }

    public static LockDevice danalock(Application app, String address, DanalockLock lock) {
        return new LockDevice(app, address).manufacturerData(456, DANALOCK_ADVERTISEMENT)
                .gatt(DanalockLock.SERVICE, DanalockLock.WRITE, DanalockLock.NOTIFY, lock).advertise();
    }
}
