/*
 * Fetches a battery reading from the lock with opcode 6 and turns the decrypted reply into an
 * MLBatteryLevelModel. execute encrypts the one-byte request and passes it to
 * advanceNonceAndWrite. completion later receives the raw reply, decrypts it and reports either
 * the model or an exception through the callback. isValid checks the product's memory map first
 * and then the license.
 */
package com.evvelix.mlbluetoothsdk.commands;

import android.util.Log;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.MLBatteryLevelModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadBatteryLevel extends BaseCommand {

    public ReadBatteryLevel(MLCommandCallback<MLBatteryLevelModel> callback) {
        this.callback = callback;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] data) {

        // decryptResponse yields either decrypted data or an exception, so result.exception is
        // checked before result.data is read.
        DecryptResult result = decryptResponse(data, device, product);

        // Set as soon as a reply arrives, before the decryption outcome is known, so a failed
        // decryption is reported only through the callback.
        bluetoothSuccess = true;

        if(result.exception != null) {
            result.exception.printStackTrace();
            try {
                // Exceptions thrown by the callback itself are swallowed so they do not escape
                // completion.
                this.callback.result(null, result.exception);
            }catch(Exception ignored) {}
            return;
        }

        try {
            MLBatteryLevelModel model = new MLBatteryLevelModel();
            // Reply layout: byte 0 is not read, bytes 1-4 are a little-endian index, bytes 5-8 are
            // timeMeasured and byte 9 is the level. For example, bytes 1-4 of 02 00 00 00 give
            // index 2. A reply shorter than 10 bytes throws and lands in the catch below.
            ByteBuffer wrapped = ByteBuffer.wrap(result.data);
            model.index = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(1);
            model.timeMeasured = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(5);
            model.batteryLevel = result.data[9];
            this.callback.result(model, null);
        }catch(Exception e) {
            Log.e("MLBluetoothSDK", "FAILED TO READ BATTERY LEVEL");
            try {
                this.callback.result(null, e);
            }catch(Exception ignored) {}
        }
    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        // The request is a single opcode byte.
        ByteBuffer value = ByteBuffer.allocate(1);
        value.put((byte)6);

        // The encrypted payload must be on the characteristic before advanceNonceAndWrite runs.
        device.characteristic.setValue(this.encryptCommand(value, device, product));

        advanceNonceAndWrite(device, product);

    }

    @Override
    public ValidationState isValid(MLProduct product) {

        // Hardware support is tested before the license, so unsupported hardware reports
        // HardwareDoesNotSupport even if the license would also refuse.
        if(!product.memoryMap.hasCommand(CommandType.ReadBatteryLevel)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        if(!LicenseManager.isCommandAllowed(CommandType.ReadBatteryLevel)) {
            return ValidationState.CommandNotAllowed;
        }

        return ValidationState.Valid;
    }
}
