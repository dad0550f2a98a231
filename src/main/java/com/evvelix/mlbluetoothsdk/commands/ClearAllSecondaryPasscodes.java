/*
 * Sends the request to clear every secondary passcode as a two-byte plaintext, opcode 17 followed
 * by the zero byte that allocate leaves, and reports "Success" or the decryption error to the
 * callback. isValid accepts the command only when the product's memory map lists it and the
 * license allows it.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

import java.nio.ByteBuffer;

/**
 * Clears all secondary passcodes
 */
public class ClearAllSecondaryPasscodes extends BaseCommand {

    public ClearAllSecondaryPasscodes(MLCommandCallback callback){
        this.callback = callback;

    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] bluetoothResponse) {

        DecryptResult result = decryptResponse(bluetoothResponse,device,product);
        // Set before the result is checked, so it becomes true for error replies as well as
        // successful ones.
        bluetoothSuccess = true;
        if(result.exception != null){
            callback.result(null,result.exception);
        }
        else{
            String response = "Success";
            callback.result(response,null);
        }
    }


    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) 17);
        device.characteristic.setValue(encryptCommand(buffer,device,product));
        advanceNonceAndWrite(device,product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        // Hardware support is checked first, so a product without the command reports
        // HardwareDoesNotSupport whatever the license says.
        if(product.memoryMap.hasCommand(CommandType.ClearAllSecondaryPasscodes))
        {
            if(LicenseManager.isCommandAllowed(CommandType.ClearAllSecondaryPasscodes))
                return ValidationState.Valid;
            else return ValidationState.CommandNotAllowed;
        }
        else{
            return ValidationState.HardwareDoesNotSupport;
        }
    }
}
