// Stand-in for the locks of each vendor (devices, not rebuilt): a LockDevice set up to advertise and
// answer as that vendor's lock does, for the start's script (`lock VENDOR ADDRESS`) and the tests.
//   postlogi    lock id 1234 (manufacturer data 65535), accepts the 40-byte key 00 01 .. 27
//   salto_xs    advertises JustinBle.SERVICE, accepts every key (result 0, audit trail 0A)
//   danalock    serial 12:34:56:78:9a:bc, login token 07 07 07 (manufacturer data 456, battery 57 %)
package ai.unloc.unloc.testing;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.function.Function;

import com.saltosystems.justinmobile.sdk.ble.JustinBle;

public class Locks {
    public static final byte[] POSTLOGI_KEY = new byte[40];
    public static final byte[] DANALOCK_SERIAL = {0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc};
    public static final byte[] DANALOCK_TOKEN = {7, 7, 7};
    /** A danalock advertisement whose CRC holds, with battery 57 %. */
    public static final byte[] DANALOCK_ADVERTISEMENT = java.util.HexFormat.of().parseHex("03123456789abc004a570100040039000000000000000000");

    static {
        for (int i = 0; i < POSTLOGI_KEY.length; i++) POSTLOGI_KEY[i] = (byte) i;
    }

    public static LockDevice create(Application app, String vendor, String address) {
        switch (vendor) {
            case "postlogi": return postlogi(app, address, POSTLOGI_KEY);
            case "salto_xs": return salto(app, address, 0);
            case "danalock": return danalock(app, address, new DanalockLock(address, DANALOCK_SERIAL, DANALOCK_TOKEN));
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

    /** Salto: the SDK writes the key; the lock answers [result, audit...], 0 = accepted, 1 = rejected. */
    public static LockDevice salto(Application app, String address, int answer) {
        return new LockDevice(app, address).serviceUuid(JustinBle.SERVICE)
                .gatt(JustinBle.SERVICE, JustinBle.KEY_CHAR, JustinBle.RESULT_CHAR, key -> new byte[]{(byte) answer, 0x0a}).advertise();
    }

    public static LockDevice danalock(Application app, String address, DanalockLock lock) {
        return new LockDevice(app, address).manufacturerData(456, DANALOCK_ADVERTISEMENT)
                .gatt(DanalockLock.SERVICE, DanalockLock.WRITE, DanalockLock.NOTIFY, lock).advertise();
    }
}
