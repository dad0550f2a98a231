/*
 * Asks the product to end the connection. The plaintext is opcode 0 followed by the one-byte value
 * of the chosen MLDisconnectType, and a successful reply marks the product disconnected before the
 * callback receives "Success". isValid always returns Valid, so no memory-map or license check
 * applies.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.MLDisconnectType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

import java.nio.ByteBuffer;

/**
 * Ends the bluetooth connection
 */
public class Disconnect extends BaseCommand {
    private MLDisconnectType disconnectType;

    public Disconnect(MLDisconnectType disconnectType,MLCommandCallback callback){
        this.callback = callback;
        this.disconnectType = disconnectType;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] bluetoothResponse) {

        DecryptResult result = decryptResponse(bluetoothResponse,device,product);

        if( result.exception != null){
            callback.result(null,result.exception);
        }
        else {
            bluetoothSuccess = true;
            // The connected flag is cleared only after a good reply, so on an error the product
            // stays marked as connected.
            product.isConnected = false;
            String response = "Success";
            callback.result(response,null);
        }

    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) 0);
        buffer.put(disconnectType.getValue());
        device.characteristic.setValue(encryptCommand(buffer,device,product));
        advanceNonceAndWrite(device,product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        return ValidationState.Valid;
    }
}
