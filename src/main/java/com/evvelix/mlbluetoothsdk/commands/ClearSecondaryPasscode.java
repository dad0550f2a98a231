/*
 * Clears one secondary passcode slot. The caller's 1-based slot number is stored 0-based and sent
 * after opcode 16 as a little-endian short in a three-byte plaintext, and the decrypted reply
 * yields "Success" or the error on the callback.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Clears a secondary passcode
 */
public class ClearSecondaryPasscode extends BaseCommand {
    private short slot;

    public ClearSecondaryPasscode(short slot,MLCommandCallback callback) {
        this.callback = callback;
        // Converts from 1-based to 0-based, so slot 1 is sent as 0. A slot of 0 would become -1,
        // sent as bytes FF FF.
        this.slot = (short) (slot - 1);
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] bluetoothResponse) {
        DecryptResult result = decryptResponse(bluetoothResponse,device,product);

        if( result.exception!= null){
            callback.result(null,result.exception);
        }
        else{
            // Unlike ClearAllSecondaryPasscodes, this sets bluetoothSuccess only when the reply
            // decrypts without error.
            bluetoothSuccess = true;
            String response = "Success";
            callback.result(response,null);
        }
    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.put((byte) 16);
        // order() changes the byte order for this put and any later ones, so the opcode byte
        // already written is unaffected. Slot 3, stored as 2, is written as bytes 02 00.
        buffer.order(ByteOrder.LITTLE_ENDIAN).putShort(slot);
        device.characteristic.setValue(encryptCommand(buffer,device,product));
        this.advanceNonceAndWrite(device,product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        if(product.memoryMap.hasCommand(CommandType.ClearSecondaryPasscode))
        {
            if(LicenseManager.isCommandAllowed(CommandType.ClearSecondaryPasscode))
                return ValidationState.Valid;
            else return ValidationState.CommandNotAllowed;
        }
        else{
            return ValidationState.HardwareDoesNotSupport;
        }
    }
}
