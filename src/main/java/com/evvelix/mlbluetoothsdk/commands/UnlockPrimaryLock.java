/*
 * Requests an unlock of the primary lock. execute builds a two-byte request, encrypts it, sets
 * device.isUnlocking and sends it through advanceNonceAndWrite. completion decrypts the reply,
 * clears isUnlocking on success and calls back with "Success". isValid requires hardware support
 * and then license permission.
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
 * Sends opcode 8 plus a one-byte timeout in seconds to open the primary lock. Success means only
 * that the reply decrypted.
 */
public class UnlockPrimaryLock extends BaseCommand {

    /**
     * Set once in the constructor; no range check is made.
     */
    private int timeoutSeconds;

    public UnlockPrimaryLock(int timeoutSeconds, MLCommandCallback<String> callback) {
        this.callback = callback;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] data) {
        DecryptResult result = decryptResponse(data, device, product);

        // Set before decryption is checked.
        bluetoothSuccess = true;

        // On a decryption failure this returns before isUnlocking is touched.
        if(result.exception != null) {
            this.callback.result(null, result.exception);
            return;
        }
        device.isUnlocking = false;
        this.callback.result("Success", null);
    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer value = ByteBuffer.allocate(2);
        value.put((byte)8);
        // Only the low 8 bits of timeoutSeconds are sent; for example, 300 goes out as 44.
        value.put((byte)timeoutSeconds);
        device.characteristic.setValue(this.encryptCommand(value, device, product));
        // Set before the write, so the flag is already true when a reply can arrive.
        device.isUnlocking = true;

        advanceNonceAndWrite(device, product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        // Support is checked before licensing, so HardwareDoesNotSupport takes precedence.
        if(!product.memoryMap.hasCommand(CommandType.UnlockPrimaryLock)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        if(!LicenseManager.isCommandAllowed(CommandType.UnlockPrimaryLock)) {
            return ValidationState.CommandNotAllowed;
        }

        return ValidationState.Valid;
    }

}
