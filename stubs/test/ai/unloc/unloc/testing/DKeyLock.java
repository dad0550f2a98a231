// Stand-in for a dKey lock (a device, not rebuilt), on LockDevice: it advertises its id as 8 hex digits
// with the normal-mode service, answers the identification, challenges the app with an IV, checks the
// app's hash of it under the session keys that Dart's key server hands out for that IV, then speaks
// encrypted 20-byte frames (16 data + 4 checksum) mirroring the app's cipher, and answers the
// notification handshake and the unlock command with `unlockStatus` (0 = success; -1 drops the link instead).
//   new DKeyLock(app, "AA:..", 1234, sessionKeys, 0)   .written  .unlocked
package ai.unloc.unloc.testing;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dalvora.sweblelocksystem.dkeysdk.authentication.AuthenticationManager;
import com.dalvora.sweblelocksystem.dkeysdk.database.CryptoHelper;

import java.util.Arrays;

public class DKeyLock {
    static final String BASE = "-6639-429f-94fd-86de8ea26897";

    public final LockDevice device;
    public boolean unlocked;
    private final long id;
    private final byte[] sessionKeys;
    private final int unlockStatus;
    private final byte[] iv = new byte[16];
    // Detector info (serial, door type, side, 12-byte name, key features) in two frames: a
    // continuation frame of 15 payload bytes, then the last 4.
    private static final byte[] DETECTOR_INFO_1 = {(byte) 0x95, 0, 0, 0x04, (byte) 0xD2, 1, 0, 'D', 'o', 'o', 'r', 0, 0, 0, 0, 0};
    private static final int[] DETECTOR_INFO_2 = {0, 0, 0, 0};
    private boolean infoSent;
    private CryptoHelper cipher;

    public DKeyLock(Application app, String address, long id, byte[] sessionKeys, int unlockStatus) {
        this.id = id;
        this.sessionKeys = sessionKeys;
        this.unlockStatus = unlockStatus;
        new java.util.Random(id).nextBytes(iv);
        device = new LockDevice(app, address).name(String.format("%08X", id)).serviceUuid("e7a60001" + BASE)
                .gatt("e7a60000" + BASE, "e7a60001" + BASE, "e7a60002" + BASE, this::onWrite).advertise();
    }

    /** The token the app shows Dart for this lock's challenge: the IV with the app's last 4 random bytes. */
    public String token() {
        return CryptoHelper.toHex(iv);
    }

    private byte[] onWrite(byte[] w) {
        if (w[0] == 0x00 && w.length < 20) {                         // a new identification starts a new session
            cipher = null;
            infoSent = false;
        }
        if (cipher == null) return handshake(w);
        byte[] data = cipher.encryptData(Arrays.copyOf(w, 16));
        byte[] check = cipher.encryptData(Arrays.copyOfRange(w, 16, 32));
        if ((checksum(data, check) & 0xFFFF) != ((check[2] & 0xFF) | (check[3] & 0xFF) << 8)) return null;
        switch (data[0]) {
            case 0x51:                                                // the app's acks
                if (data[3] == 0x02) return encrypt(Arrays.copyOf(DETECTOR_INFO_1, 16));
                if (data[3] == 0x15 && !infoSent) {
                    infoSent = true;
                    return send(0x15, DETECTOR_INFO_2);
                }
                return null;
            case 0x1B: return send(0x57, 0x03);                       // notification mask: lock and unlock events
            case 0x1C: return send(0x58, 0, 80, 2, 0);                // state: battery 80, locked
            case 0x03:
                if (unlockStatus < 0) {
                    device.dropLink();
                    return null;
                }
                unlocked = unlockStatus == 0; return send(0x51, unlockStatus, 0x03);   // ack of the unlock
            case 0x04: return send(0x51, 0, 0x04);                    // ack of the app's disconnect request
            default: return null;
        }
    }

    private byte[] handshake(byte[] w) {
        if (w[0] == 0x00) {                                           // identification with the app's 4 random bytes
            for (int i = 0; i < 4; i++) iv[15 - i] = w[2 + i];
            byte[] challenge = new byte[18];
            challenge[0] = 0x01;
            challenge[1] = 16;
            System.arraycopy(iv, 0, challenge, 2, 16);
            // The app reads the characteristic's value when it handles a notification, so the
            // challenge follows the identification a moment later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> device.sendNotification(challenge), 200);
            return new byte[]{0x50, 10, 0, 26, 1, 0, 0, (byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 0};
        }
        if (w[0] == 0x52) {                                           // the app's hash of the challenge
            CryptoHelper c = new CryptoHelper(sessionKeys, iv.clone());
            c.setProtocolVersion(26);
            if (!Arrays.equals(c.hashTriple(iv.clone()), Arrays.copyOfRange(w, 2, 18))) return null;
            cipher = c;
            byte[] accepted = new byte[16];
            accepted[0] = 0x02;
            accepted[1] = 14;
            System.arraycopy("handshakecheck".getBytes(), 0, accepted, 2, 14);
            return encrypt(accepted);
        }
        return null;
    }

    private byte[] send(int type, int... payload) {
        byte[] p = new byte[16];
        p[0] = (byte) type;
        p[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) p[2 + i] = (byte) payload[i];
        return encrypt(p);
    }

    private byte[] encrypt(byte[] plain) {
        byte[] check = new byte[16];
        check[0] = 0x5a;
        check[1] = 0x3c;
        int crc = checksum(plain, check);
        check[2] = (byte) crc;
        check[3] = (byte) (crc >> 8);
        byte[] out = Arrays.copyOf(cipher.decryptData(plain), 20);
        System.arraycopy(cipher.decryptData(check), 0, out, 16, 4);
        return out;
    }

    private static int checksum(byte[] data, byte[] nonce) {
        int crc = AuthenticationManager.crc16(0x1021, 0xFFFF, data, 0, 16, false, false, 0);
        return AuthenticationManager.crc16(0x1021, crc, nonce, 0, 2, false, false, 0);
    }
}
