/*
 * Writes the phone's clock to the product as opcode 11 plus a four-byte little-endian count of
 * seconds since the Unix epoch. The time is captured when the command is constructed, and that
 * same Date is returned to the callback on success.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Updates the device with the device's mobile time.
 */
public class NudgeTime extends BaseCommand {


    /**
     * Time as of command creation
     */
    private Date time;

    public NudgeTime(MLCommandCallback<Date> callback){
        this.callback = callback;
        time = new Date();
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] bluetoothResponse) {

        DecryptResult result = decryptResponse(bluetoothResponse, device, product);
        // Set before the result is checked, so it becomes true for error replies too.
        bluetoothSuccess = true;
        if (result.exception != null) {
            callback.result(null, result.exception);
        } else {
            callback.result(time, null);
        }
    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(5);
        buffer.put((byte) 11);
        // Milliseconds are cut to whole seconds and cast to int, so 12,345,678 ms becomes 12,345.
        // The cast wraps once the seconds exceed Integer.MAX_VALUE.
        int time = (int)(this.time.getTime()/1000);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(time);
        device.characteristic.setValue(encryptCommand(buffer,device,product));
        advanceNonceAndWrite(device,product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        return ValidationState.Valid;
    }


}
