/*
 * Reads or writes the unlock timeout setting in the product's memory as an integer. read and write
 * set the action type and queue the command with the product's manager. isValid checks hardware
 * support and licensing, finds the setting, validates the timeout for writes and builds the
 * payload. completion decrypts the reply and reports either the value read or the timeout that was
 * written.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.validation.MemoryValidation;

import java.nio.ByteBuffer;

public class UnlockTimeout extends BaseMemoryInteraction {
    /**
     * Value to write; it stays 0 when the read-only constructor is used.
     */
    private int timeout = 0;

    public UnlockTimeout( MLProduct product, MLCommandCallback<Integer> callback) {
        this.callback = callback;
        this.product = product;
    }

    public UnlockTimeout( int timeout, MLProduct product, MLCommandCallback<Integer> callback) {
        this.callback = callback;
        this.product = product;
        this.timeout = timeout;
    }

    @Override
    public void completion(ClientDevice device, MLProduct commandProduct, byte[] response)
    {
        BaseCommand.DecryptResult result = decryptResponse(response, device, commandProduct);
        bluetoothSuccess = true;

        if(result.exception != null)
        {
            callback.result(null, result.exception);

            return;
        }

        // A read returns the integer decoded from the reply, while a write echoes back the
        // requested timeout rather than anything decoded from the reply.
        if(actionType == MemoryActionType.read)
        {
            callback.result(decodeInt(result.data), null);
        }
        else
        {
            callback.result(timeout,null);
        }
    }

    @Override
    public ValidationState isValid(MLProduct commandProduct)
    {
        super.isValid(commandProduct);

        if(!commandProduct.memoryMap.hasSetting(SettingType.UnlockTimeout))
        {
            return ValidationState.HardwareDoesNotSupport;
        }

        if(!LicenseManager.isSettingAllowed(SettingType.UnlockTimeout)) {
            return ValidationState.CommandNotAllowed;
        }

        setting = findSetting(commandProduct, SettingType.UnlockTimeout);

        // The range check runs only when actionType is write, so it relies on write() having set
        // actionType before validation; reads skip it.
        if(actionType == MemoryActionType.write && !new MemoryValidation<>(setting.Validation, timeout).runChecks())
        {
            return ValidationState.InputNotValid;
        }

        // Buffer length follows the setting size; only the low byte of the value is put at the start.
        int value = timeout;
        // The payload is built on every call that reaches here, reads included, where timeout is
        // 0. Sizes other than 1, 2, 4 or 8 fall through to a 4-byte buffer.
        switch (setting.Size) {
            case 1:
                payload = ByteBuffer.allocate(1).put(Integer.valueOf(value).byteValue()).array();
                break;
            case 2:
                payload = ByteBuffer.allocate(2).put(Integer.valueOf(value).byteValue()).array();
                break;
            case 4:
                payload = ByteBuffer.allocate(4).put(Integer.valueOf(value).byteValue()).array();
                break;
            case 8:
                payload = ByteBuffer.allocate(8).put(Integer.valueOf(value).byteValue()).array();
                break;
            default:
                payload = ByteBuffer.allocate(4).put(Integer.valueOf(value).byteValue()).array();
                break;
        }

        return ValidationState.Valid;
    }

    @Override
    public void read(MLProduct commandProduct)
    {
        actionType = MemoryActionType.read;

        try { commandProduct.getManager().queueCommand(this); } catch(Exception e ) { }
    }

    @Override
    public void write(MLProduct commandProduct)
    {
        actionType = MemoryActionType.write;

        // If queuing throws, the exception is discarded and the callback is never called.
        try { commandProduct.getManager().queueCommand(this); } catch(Exception e ) { }
    }
}
