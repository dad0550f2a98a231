package net.dalsalix.mc.ble;

import static ai.unloc.unloc.testing.DartSide.runUntil;
import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static net.dalsalix.crypt.CmacTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zallevo.mobile.concurrent.CancellationTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class TkBleIoConnectionAdapterTest {

    private static final String SERVICE = "12345678-1234-5678-9abc-def987654321";
    private static final String TX = "12340003-1234-5678-9abc-def987654321";
    private static final String RX = "12340002-1234-5678-9abc-def987654321";

    /** Connects through the GATT stack to the lock's service, writes frames to TX, hears RX notifications; a dropped link is reported lost. */
    @Test
    public void framesGoThroughTheLocksCharacteristics() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice("00:11:22:33:44:55");
        AsyncBluetoothDeviceOSImpl inner = new AsyncBluetoothDeviceOSImpl(device);
        TkBleIoConnectionAdapter connection = new TkBleIoConnectionAdapter(
                new GenericAsyncBluetoothDeviceOSImpl(app, inner), SERVICE, TX, RX);
        List<byte[]> received = new ArrayList<>();
        connection.getOnDataReceived().addObserver(received::add);

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(TX),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString(RX),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);

        var connected = connection.connectAsync(CancellationTokens.None);
        BluetoothGatt gatt = inner.getGatt();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        runUntil(() -> false, 200);
        shadow.getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        runUntil(() -> false, 200);
        shadow.getGattCallback().onDescriptorWrite(gatt, rx.getDescriptors().get(0), BluetoothGatt.GATT_SUCCESS);
        assertNull(await(connected));

        var sent = connection.transmitAsync(hex("0102"), CancellationTokens.None);
        runUntil(() -> false, 200);
        assertArrayEquals(hex("0102"), tx.getValue());
        shadow.getGattCallback().onCharacteristicWrite(gatt, tx, BluetoothGatt.GATT_SUCCESS);
        assertNull(await(sent));

        rx.setValue(hex("aa"));
        shadow.getGattCallback().onCharacteristicChanged(gatt, rx);
        tx.setValue(hex("bb"));
        shadow.getGattCallback().onCharacteristicChanged(gatt, tx);
        assertEquals(1, received.size());
        assertArrayEquals(hex("aa"), received.get(0));

        shadow.getGattCallback().onMtuChanged(gatt, 185, BluetoothGatt.GATT_SUCCESS);
        assertEquals(182, connection.getMaxFrameSize());

        List<Void> lost = new ArrayList<>();
        connection.getOnConnectionLost().addObserver(lost::add);
        shadow.getGattCallback().onConnectionStateChange(gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
        assertEquals(1, lost.size());
    }
}
