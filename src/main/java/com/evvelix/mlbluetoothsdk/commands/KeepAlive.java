/*
 * Sends the one-byte opcode 1 to keep the connection open and reports "Success" once the reply
 * decrypts. The command is gated by the license only, not by the product's memory map.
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
 *  Keep alive used to keep connection to product open.
 */
public class KeepAlive extends BaseCommand {
    /**
     * This field hides the inherited callback. The constructor's assignment goes to this typed
     * field, so BaseCommand.callback stays null for KeepAlive, and completion uses this field.
     */
    public MLCommandCallback<String> callback;

    public KeepAlive(MLCommandCallback<String> callback) {
        this.callback = callback;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] bluetoothResponse) {
        DecryptResult result = decryptResponse(bluetoothResponse, device, product);
        if (result.exception != null) {
            callback.result(null, result.exception);
        } else {
            this.bluetoothSuccess = true;
            String response = "Success";
            callback.result(response, null);
        }

    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) 1);
        device.characteristic.setValue(encryptCommand(buffer, device, product));
        advanceNonceAndWrite(device, product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        if (LicenseManager.isCommandAllowed(CommandType.KeepAlive)) {
            return ValidationState.Valid;
        } else
            return ValidationState.CommandNotAllowed;


    }
}
