package net.dalsalix.mc.manager;

import static com.zallevo.mobile.concurrent.PromiseTest.await;
import static net.dalsalix.crypt.CmacTest.hex;
import static org.junit.Assert.assertArrayEquals;

import ai.unloc.unloc.testing.LegacyLock;

import android.os.Handler;
import android.os.Looper;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.GenericAsyncBluetoothDevice;
import net.dalsalix.mc.ble.GenericBluetoothGattCharacteristic;
import net.dalsalix.mc.ble.GenericBluetoothGattService;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.utils.ObserverSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleLockCommunicatorImplTest {

    static class Characteristic implements GenericBluetoothGattCharacteristic {
        final String uuid;
        byte[] value;
        Characteristic(String uuid) { this.uuid = uuid; }
        public String getUuid() { return uuid; }
        public byte[] getValue() { return value; }
        public void setValue(byte[] value) { this.value = value; }
        public void setWriteType(boolean withResponse) { }
    }

    /** A lock as its GATT service shows it, its side of the transport and stream played by LegacyLock. */
    static class Lock implements GenericAsyncBluetoothDevice, GenericBluetoothGattService {
        final ObserverSubject<GenericBluetoothGattCharacteristic> changed = new ObserverSubject<>();
        final Characteristic rx = new Characteristic("12340002-1234-5678-9abc-def987654321");
        final LegacyLock side = new LegacyLock(this::notifyPhone, hex("0102"), 0x34, null);

        public Promise<Void> connectAsync() { return Async.first(); }
        public Promise<Void> disconnectAsync() { return Async.first(); }
        public Promise<Void> discoverServicesAsync() { return Async.first(); }
        public Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic c) { return Async.first(); }
        public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged() { return changed.getObservable(); }
        public Observable<Void> getOnConnectionLost() { return new ObserverSubject<Void>().getObservable(); }
        public Observable<Integer> getOnMtuSizeChanged() { return new ObserverSubject<Integer>().getObservable(); }
        public GenericBluetoothGattService getService(String uuid) { return this; }
        public Promise<Void> requestConnectionPriorityAsync(ConnectionPriority priority) { return Async.first(); }
        public Promise<Integer> requestMtuAsync(int mtu) { return Async.PromiseFromResult(mtu); }
        public Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String uuid) {
            return Async.PromiseFromResult(uuid.equals(rx.uuid) ? rx : new Characteristic(uuid));
        }
        public Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(String[] uuids) {
            Map<String, GenericBluetoothGattCharacteristic> map = new HashMap<>();
            for (String uuid : uuids) map.put(uuid, uuid.equals(rx.uuid) ? rx : new Characteristic(uuid));
            return Async.PromiseFromResult(map);
        }

        public Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic c) {
            byte[] answer = side.apply(c.getValue());
            if (answer != null) notifyPhone(answer);
            return Async.first();
        }

        void notifyPhone(byte[] value) {
            new Handler(Looper.getMainLooper()).post(() -> {
                rx.value = value;
                changed.invoke(rx);
            });
        }
    }

    /** The operation runs on a TLCP session opened over the BLE transport and stream with the lock. */
    @Test
    public void operationRunsOnTheLocksSession() {
        Lock lock = new Lock();
        BleLockManagerHelper helper = new BleLockManagerHelper() {
            public BleScanner createScanner(String serviceUuid) { return null; }
            public GenericAsyncBluetoothDevice getGenericAsyncBluetoothDeviceByAddress(String address) { return lock; }
        };
        BleLockCommunicatorImpl communicator = new BleLockCommunicatorImpl(new ServerClock(), helper,
                "12345678-1234-5678-9abc-def987654321");
        Object lockId = await(communicator.executeCommandAsync("AA:BB", null,
                connection -> Async.PromiseFromResult(connection.getSession().getPublicState().getId()),
                CancellationTokens.None));
        assertArrayEquals(hex("0102"), (byte[]) lockId);
    }
}
