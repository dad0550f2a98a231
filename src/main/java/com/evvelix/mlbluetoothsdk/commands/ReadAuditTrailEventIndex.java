/*
 * Asks the product for its current audit-trail event index with the one-byte opcode 13. The
 * little-endian int at bytes 1 to 4 of the decrypted reply is passed to the callback, and isValid
 * applies no check.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadAuditTrailEventIndex extends BaseCommand {



    public ReadAuditTrailEventIndex(MLCommandCallback<Integer> callback){
        this.callback = callback;
    }




    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] bluetoothResponse) {
        DecryptResult result = decryptResponse(bluetoothResponse,device, product);

        if(result.exception != null){
            callback.result(null,result.exception);
            return;
        }


        // Five bytes are required: the status byte at index 0, which decryptResponse has already
        // checked, then the four index bytes. A reply of 00 2A 00 00 00 gives index 42.
        if(result.data.length < 5){
            callback.result(null,new Exception("Error in response - Incomplete Audit Trail Index Response"));
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(result.data);
        int index = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(1);
        // Set only after the length check passes, so a short reply leaves bluetoothSuccess false.
        bluetoothSuccess = true;
        callback.result(index, null);
    }


    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) 13);
        device.characteristic.setValue(encryptCommand(buffer,device,product));
        advanceNonceAndWrite(device,product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        return ValidationState.Valid;
    }
}
