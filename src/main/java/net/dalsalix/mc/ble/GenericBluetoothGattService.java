package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Promise;

import java.util.Map;

public interface GenericBluetoothGattService {

    /** Completes with null if the service has no such characteristic. */
    Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String characteristicUuid);

    /** The characteristics found, by UUID; missing ones leave no entry. */
    Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(String[] characteristicUuids);
}
