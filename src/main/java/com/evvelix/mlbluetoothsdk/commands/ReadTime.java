/*
 * Reads the lock's clock with opcode 9 and reports it as a Date. execute encrypts the one-byte
 * request and calls advanceNonceAndWrite. completion decrypts the reply and reads a little-endian
 * int at offset 1 as seconds since the epoch. Decryption or parse failures are reported through
 * the callback, and exceptions the callback throws are swallowed.
 */
package com.evvelix.mlbluetoothsdk.commands;

import android.util.Log;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class ReadTime extends BaseCommand {

    public ReadTime(MLCommandCallback<Date> callback) {
        this.callback = callback;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] data) {

        DecryptResult result = decryptResponse(data, device, product);

        // Set before the decryption outcome is examined.
        bluetoothSuccess = true;

        if(result.exception != null) {

            try {
                this.callback.result(null, result.exception);
            } catch (Exception ignored) {
            }
            return;
        }

        ByteBuffer wrapped = ByteBuffer.wrap(result.data);

        try {
            // getInt returns an int that is widened to long, so the multiply below cannot
            // overflow. For example, 2147483647 * 1000 still fits. A reply shorter than 5 bytes
            // throws into the catch.
            long millis = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(1);
            // The value is treated as seconds. For example, 1 becomes Date(1000), one second after
            // the epoch, and a negative value gives a date before 1970.
            Date date = new Date(millis * 1000);
            this.callback.result(date, null);
        } catch (Exception e) {
            try {
                Log.e("MLBluetoothSDK", "FAILED TO READ LOCK TIME");
                this.callback.result(null, e);
            } catch (Exception ignored) {
            }
        }

    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer value = ByteBuffer.allocate(1);
        value.put((byte)9);

        device.characteristic.setValue(this.encryptCommand(value, device, product));

        advanceNonceAndWrite(device, product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        // Always valid: no hardware or license check.
        return ValidationState.Valid;
    }

}
