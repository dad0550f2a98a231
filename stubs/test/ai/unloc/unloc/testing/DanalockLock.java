// Stand-in for a danalock's side of the DMI (a device, not rebuilt), for LockDevice's write handler. It speaks the
// frame format of the native dmi stand-in (stubs/native/dmi.c): requests [n][command][payload] arrive in 20-byte
// writes, each is answered [n][command|0x80][status][payload]. It checks its serial and the login token, reports
// firmware 1.2.345, keeps its locked state (operating into the state it is in gives status 18, AFI error 4), and
// drops the Bluetooth link a second after a DMI disconnect, as the lock does.
//   new LockDevice(app, address).manufacturerData(456, adv).gatt(SERVICE, WRITE, NOTIFY, new DanalockLock(address, serial, token)).advertise()
package ai.unloc.unloc.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class DanalockLock implements Function<byte[], byte[]> {
    public static final String SERVICE = "BCE90001-C6EB-4FF8-BB6B-91CF6443C685";
    public static final String WRITE = "BCE90002-C6EB-4FF8-BB6B-91CF6443C685";
    public static final String NOTIFY = "BCE90003-C6EB-4FF8-BB6B-91CF6443C685";
    static final int CONNECT = 1, LOGIN = 2, DEVICE_INFORMATION = 3, LOCK_OPERATE = 4, DISCONNECT = 5;

    public boolean locked = true;
    /** The command of every request received, in order. */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<>());

    private final String address;
    private final byte[] serial, loginToken;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();

    public DanalockLock(String address, byte[] serial, byte[] loginToken) {
        this.address = address;
        this.serial = serial;
        this.loginToken = loginToken;
    }

    @Override
    public byte[] apply(byte[] chunk) {
        in.write(chunk, 0, chunk.length);
        byte[] got = in.toByteArray();
        if (got.length < (got[0] & 0xff) + 1) return null;
        in.reset();
        int command = got[1];
        commands.add(command);
        byte[] payload = Arrays.copyOfRange(got, 2, got.length);
        int status = 0;
        byte[] data = {};
        if (command == CONNECT && !Arrays.equals(Arrays.copyOf(payload, 6), serial)) {
            status = 3;
        } else if (command == LOGIN && !Arrays.equals(payload, loginToken)) {
            status = 18;
            data = new byte[]{5};
        } else if (command == DEVICE_INFORMATION) {
            // product 1, hardware 2, firmware build 345, major 1, minor 2, variant 0, mod 0, build text
            data = new byte[]{1, 0, 2, 0, 0x59, 0x01, 1, 0, 2, 0, 0, 0, 0, 0, 'x'};
        } else if (command == LOCK_OPERATE) {
            boolean lock = payload[0] == 3;
            if (lock == locked) {
                status = 18;
                data = new byte[]{4};
            }
            locked = lock;
        } else if (command == DISCONNECT) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                    .simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED), 1000);
        }
        byte[] answer = new byte[data.length + 3];
        answer[0] = (byte) (data.length + 2);
        answer[1] = (byte) (command | 0x80);
        answer[2] = (byte) status;
        System.arraycopy(data, 0, answer, 3, data.length);
        return answer;
    }
}
