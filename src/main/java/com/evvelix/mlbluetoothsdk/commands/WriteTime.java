/*
 * Sets the lock's clock with opcode 10 followed by a little-endian count of whole seconds since
 * the epoch. execute builds and encrypts the five-byte request and sends it through
 * advanceNonceAndWrite, reporting any exception along the way through the callback. completion
 * decrypts the reply and, on success, echoes the requested Date back. isValid checks only hardware
 * support.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class WriteTime extends BaseCommand {

    /**
     * Used twice: converted to seconds in execute and returned as-is in completion.
     */
    private Date time;


    public WriteTime(Date time, MLCommandCallback<Date> callback) {

        this.time = time;
        this.callback = callback;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] data) {

        DecryptResult result = decryptResponse(data, device, product);

        bluetoothSuccess = true;

        if(result.exception != null) {
            this.callback.result(null, result.exception);
            return;
        }

        // The callback receives the Date passed to the constructor, not a value read back from the
        // lock.
        this.callback.result(this.time, null);

    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {

        ByteBuffer value = ByteBuffer.allocate(5);
        value.put((byte)10);

        long timeOfInterest = this.time.getTime();
        // Integer division drops the milliseconds, so 1700000000500 ms becomes 1700000000 s. The
        // cast keeps only the low 32 bits past 2147483647 seconds.
        timeOfInterest /= 1000;
        int seconds = (int) timeOfInterest;

        // The bytes go to positions 1-4 after the opcode. For example, 1 second is written as 01
        // 00 00 00.
        value.order(ByteOrder.LITTLE_ENDIAN).putInt(seconds);

        try {
            device.characteristic.setValue(this.encryptCommand(value, device, product));
            advanceNonceAndWrite(device, product);
        }catch(Exception e) {
            this.callback.result(null, e);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        // There is no license check, unlike the lock commands.
        if(!product.memoryMap.hasCommand(CommandType.WriteTime)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        return ValidationState.Valid;
    }
}
