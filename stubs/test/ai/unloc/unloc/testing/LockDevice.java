// Stand-in for a Bluetooth LE lock (a device, not rebuilt): it advertises through Robolectric's
// scanner shadow and answers as a GATT peripheral, so the app's own Bluetooth code runs unchanged.
//
// API (all calls on the test/main thread):
//   LockDevice.enableBluetooth(app)        phone side: adapter on, location on, BLE permissions granted.
//   new LockDevice(app, "AA:BB:CC:DD:EE:01")                      a lock at an address.
//   .name("Easy_Access7") / .serviceUuid(uuid) / .manufacturerData(companyId, bytes)   what it advertises.
//   .gatt(service, writeChar, notifyChar, onWrite)  a BluetoothGattServer with that service; writeChar may
//       equal notifyChar; both take writes (some locks get the app's answers on the notify one). onWrite gets each write the app makes and returns the bytes to notify back
//       (null: no answer). The answer reaches the app as a notification on the main looper.
//   .advertise()                          shows it to running scans and to scans started later.
//   .sendNotification(bytes)              sends a notification to the connected app (any time).
//   .connected()                          whether an app is connected now.
//   .refuseWrites()                       the phone's stack refuses every write to this lock.
//   .written                              every write received, in order.
// The client's BluetoothGatt (Robolectric's shadow) is linked to the server here: connecting reports
// connected, service discovery finds the server's service, and each characteristic write becomes a
// write request on the server.
package ai.unloc.unloc.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class LockDevice {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());

    private final Application app;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String name;
    private UUID serviceUuid;
    private final Map<Integer, byte[]> manufacturerData = new LinkedHashMap<>();
    private BluetoothGattServer server;
    private BluetoothGattCharacteristic notifyChar;
    private Function<byte[], byte[]> onWrite;
    private BluetoothGatt client;
    private BluetoothGattCallback clientCallback;
    private int requestId;
    private boolean refuseWrites;

    public static void enableBluetooth(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    public LockDevice(Application app, String address) {
        this.app = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public LockDevice name(String name) {
        this.name = name;
        shadowOf(device).setName(name);
        return this;
    }

    public LockDevice serviceUuid(String uuid) {
        serviceUuid = UUID.fromString(uuid);
        return this;
    }

    public LockDevice manufacturerData(int companyId, byte[] data) {
        manufacturerData.put(companyId, data);
        return this;
    }

    public LockDevice gatt(String service, String writeChar, String notifyChar, Function<byte[], byte[]> onWrite) {
        this.onWrite = onWrite;
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        boolean same = writeChar.equalsIgnoreCase(notifyChar);
        BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(UUID.fromString(writeChar), same ? write | notify : write,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        s.addCharacteristic(w);
        this.notifyChar = same ? w : new BluetoothGattCharacteristic(UUID.fromString(notifyChar), notify | write,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (!same) s.addCharacteristic(this.notifyChar);
        this.notifyChar.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        if (!same) w.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        server = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).openGattServer(app, new BluetoothGattServerCallback() {
            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice d, int id, BluetoothGattCharacteristic c, boolean prepared, boolean needsResponse, int offset, byte[] value) {
                written.add(value);
                if (needsResponse) server.sendResponse(d, id, BluetoothGatt.GATT_SUCCESS, 0, null);
                byte[] answer = LockDevice.this.onWrite.apply(value);
                if (answer != null) sendNotification(answer);
            }
        });
        server.addService(s);
        return this;
    }

    public LockDevice advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingBytes()), -60, System.nanoTime());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return this;
    }

    /** Sends bytes to the connected app as a notification of the notify characteristic. */
    public void sendNotification(byte[] bytes) {
        main.post(() -> {
            if (client == null) return;
            notifyChar.setValue(bytes);
            clientCallback.onCharacteristicChanged(client, notifyChar, bytes);
        });
    }

    /** Drops the link from the lock's side, as a lock going out of range does. */
    public void dropLink() {
        main.post(() -> {
            if (client != null) shadowOf(client).notifyDisconnection(device.getAddress());
        });
    }

    public LockDevice refuseWrites() {
        refuseWrites = true;
        return this;
    }

    public boolean connected() {
        return client != null;
    }

    // AD structures: flags, complete local name, 128-bit service UUID, manufacturer data.
    private byte[] advertisingBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, 0x01, new byte[]{0x06});
        if (name != null) field(out, 0x09, name.getBytes());
        if (serviceUuid != null) {
            ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            b.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
            field(out, 0x07, b.array());
        }
        for (Map.Entry<Integer, byte[]> e : manufacturerData.entrySet()) {
            byte[] v = new byte[e.getValue().length + 2];
            v[0] = (byte) (e.getKey() & 0xff);
            v[1] = (byte) (e.getKey() >> 8);
            System.arraycopy(e.getValue(), 0, v, 2, e.getValue().length);
            field(out, 0xff, v);
        }
        return out.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(value.length + 1);
        out.write(type);
        out.write(value, 0, value.length);
    }

    // connectGatt made a client BluetoothGatt for this address: link it to the server.
    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        if (server == null) return;
        if (refuseWrites) shadow.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        for (BluetoothGattService s : server.getServices()) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        }
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothGatt.STATE_DISCONNECTED && client == g) {
                    client = null;
                    shadowOf(server).notifyDisconnection(device);
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                boolean needsResponse = c.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                shadowOf(server).notifyOnCharacteristicWriteRequest(device, ++requestId, c, false, needsResponse, 0, value);
            }
        });
        main.post(() -> {
            client = gatt;
            clientCallback = app;
            shadowOf(server).notifyConnection(device);
            shadow.notifyConnection(device.getAddress());
        });
    }
}
