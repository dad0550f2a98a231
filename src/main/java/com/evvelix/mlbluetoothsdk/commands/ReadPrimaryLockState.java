/*
 * Reads the primary lock's state with opcode 5 and reports byte 1 of the decrypted reply as an
 * MLState. execute encrypts the single opcode byte and hands it to advanceNonceAndWrite.
 * completion decrypts the reply and reports either a state or an exception through the callback.
 * isValid checks hardware support before the license.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLState;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLInvalidReadDataException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

import java.nio.ByteBuffer;

public class ReadPrimaryLockState extends BaseCommand {

    public ReadPrimaryLockState(MLCommandCallback<MLState> callback) {
        this.callback = callback;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] data) {

        DecryptResult result = decryptResponse(data, device, product);

        // Marked before the decryption result is inspected, so a reply that fails to decrypt still
        // sets it.
        bluetoothSuccess = true;

        if(result.exception != null) {
            // This callback call is not wrapped, so anything it throws propagates out of
            // completion.
            this.callback.result(null, result.exception);
            return;
        }

        // The state is taken from index 1; byte 0 is not interpreted here.
        if(result.data.length > 1) {
            MLState state = new MLState(result.data[1]);
            this.callback.result(state, null);
        }
        else {

            try {
                // A one-byte reply is attached to the exception as ex.data so the caller can
                // inspect it, while an empty reply yields an exception with no data.
                if (result.data.length == 1) {
                    MLInvalidReadDataException ex = new MLInvalidReadDataException();
                    ex.data = result.data;
                    this.callback.result(null, ex);
                } else {
                    MLInvalidReadDataException ex = new MLInvalidReadDataException();
                    this.callback.result(null, ex);
                }
            }catch(Exception ignored) {}
        }
    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer value = ByteBuffer.allocate(1);
        value.put((byte)5);

        device.characteristic.setValue(this.encryptCommand(value, device, product));

        advanceNonceAndWrite(device, product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        // Support is checked before licensing, so HardwareDoesNotSupport takes precedence over
        // CommandNotAllowed.
        if(!product.memoryMap.hasCommand(CommandType.ReadPrimaryLockState)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        if(!LicenseManager.isCommandAllowed(CommandType.ReadPrimaryLockState)) {
            return ValidationState.CommandNotAllowed;
        }

        return ValidationState.Valid;
    }
}
