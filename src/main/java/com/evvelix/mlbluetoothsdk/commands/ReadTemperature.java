/*
 * Requests a temperature reading with opcode 7 and parses the decrypted reply into a
 * TemperatureModel. execute encrypts the single byte and calls advanceNonceAndWrite, and
 * completion decrypts the reply and calls back with the model or the decryption exception.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.models.TemperatureModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadTemperature extends BaseCommand {

    public ReadTemperature(MLCommandCallback<TemperatureModel> callback) {
        this.callback = callback;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] data) {
        DecryptResult result = decryptResponse(data, device, product);

        // Set before the decryption result is checked.
        bluetoothSuccess = true;

        if(result.exception != null) {
            this.callback.result(null, result.exception);
            return;
        }

        TemperatureModel model = new TemperatureModel();
        // Same layout as the battery reply: bytes 1-4 are the little-endian index, bytes 5-8 are
        // timeMeasured and byte 9 is the temperature. There is no try here, so a reply under 10
        // bytes throws out of completion.
        ByteBuffer wrapped = ByteBuffer.wrap(result.data);
        model.index = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(1);
        model.timeMeasured = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(5);
        model.temperature = result.data[9];

        this.callback.result(model, null);
    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer value = ByteBuffer.allocate(1);
        value.put((byte)7);

        device.characteristic.setValue(this.encryptCommand(value, device, product));

        advanceNonceAndWrite(device, product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        // No memory-map or license check is made; every product passes.
        return ValidationState.Valid;
    }

}
