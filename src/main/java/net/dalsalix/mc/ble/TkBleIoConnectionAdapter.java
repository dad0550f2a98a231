package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.io.IOException;

import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.ObservableAdapter;

/**
 * The frames of a TkBleTransport over a lock's GATT service: written to the TX characteristic,
 * received as notifications of the RX characteristic. A frame fits the ATT MTU less its 3-byte
 * header, 20 bytes until the MTU changes.
 */
public class TkBleIoConnectionAdapter implements AsyncIoConnection {

    private final GenericAsyncBluetoothDevice device;
    private final String serviceUuid;
    private final String txCharacteristicUuid;
    private final String rxCharacteristicUuid;
    private GenericBluetoothGattCharacteristic txCharacteristic;
    private volatile int maxFrameSize = 20;

    public TkBleIoConnectionAdapter(GenericAsyncBluetoothDevice device, String serviceUuid,
                                    String txCharacteristicUuid, String rxCharacteristicUuid) {
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.txCharacteristicUuid = txCharacteristicUuid;
        this.rxCharacteristicUuid = rxCharacteristicUuid;
        device.getOnMtuSizeChanged().addObserver(mtu -> maxFrameSize = mtu - 3);
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken cancellationToken) {
        return device.connectAsync()
                .continueAsyncOnUi(v -> device.discoverServicesAsync())
                .continueAsyncOnUi(v -> {
                    GenericBluetoothGattService service = device.getService(serviceUuid);
                    if (service == null)
                        throw new IOException("lock service not found");
                    return service.getCharacteristicsAsync(new String[] {txCharacteristicUuid, rxCharacteristicUuid});
                })
                .continueAsyncOnUi(characteristics -> {
                    txCharacteristic = characteristics.get(txCharacteristicUuid);
                    GenericBluetoothGattCharacteristic rx = characteristics.get(rxCharacteristicUuid);
                    if (txCharacteristic == null || rx == null)
                        throw new IOException("lock characteristics not found");
                    return device.enableCharacteristicNotificationAsync(rx);
                })
                .cancelable(cancellationToken, true);
    }

    @Override
    public Promise<Void> closeAsync() {
        return device.disconnectAsync();
    }

    @Override
    public int getMaxFrameSize() {
        return maxFrameSize;
    }

    @Override
    public Observable<Void> getOnConnectionLost() {
        return device.getOnConnectionLost();
    }

    @Override
    public Observable<byte[]> getOnDataReceived() {
        return new ObservableAdapter<GenericBluetoothGattCharacteristic, byte[]>(device.getOnCharacteristicChanged(),
                c -> c.getUuid().equalsIgnoreCase(rxCharacteristicUuid) ? new Holder<>(c.getValue()) : null);
    }

    @Override
    public Promise<Void> transmitAsync(byte[] frame, CancellationToken cancellationToken) {
        txCharacteristic.setValue(frame);
        txCharacteristic.setWriteType(true);
        return device.writeCharacteristicAsync(txCharacteristic).cancelable(cancellationToken, true);
    }
}
