/*
 * Reads a secondary passcode counter from the product's memory as an integer and refuses writes.
 * read marks the action as a read and queues the command with the product's manager. isValid
 * checks hardware support and licensing, then picks the memory setting. completion decrypts the
 * device's reply and passes the decoded integer or an error to the callback.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLCannotWriteException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

public class SecondaryPasscodeCounter extends BaseMemoryInteraction{
    public SecondaryPasscodeCounter(MLProduct product, MLCommandCallback<Integer> callback) {
        this.callback = callback;
        this.product = product;
    }

    /**
     * Every callback call is wrapped, so an exception thrown by the callback itself is discarded.
     * If decodeInt throws, that exception goes to the callback as the error instead.
     */
    @Override
    public void completion(ClientDevice device, MLProduct commandProduct, byte[] response)
    {
        BaseCommand.DecryptResult result = decryptResponse(response, device, commandProduct);
        bluetoothSuccess = true;

        if(result.exception != null)
        {
            try { callback.result(null, result.exception); } catch(Exception e) { }

            return;
        }

        try { callback.result(decodeInt(result.data), null); } catch(Exception e) { try { callback.result(null, e); } catch(Exception i) { } }
    }

    /**
     * Hardware support is checked before the license, so a product lacking the setting reports
     * HardwareDoesNotSupport whatever the license allows. setting is assigned only when both
     * checks pass.
     */
    @Override
    public ValidationState isValid(MLProduct commandProduct)
    {
        super.isValid(commandProduct);

        if(!commandProduct.memoryMap.hasSetting(SettingType.SecondaryPasscodeCounter))
        {
            return ValidationState.HardwareDoesNotSupport;
        }

        if(!LicenseManager.isSettingAllowed(SettingType.SecondaryPasscodeCounter)) {
            return ValidationState.CommandNotAllowed;
        }

        setting = findSetting(commandProduct, SettingType.SecondaryPasscodeCounter);

        return ValidationState.Valid;
    }

    @Override
    public void read(MLProduct commandProduct)
    {
        actionType = MemoryActionType.read;

        // If queuing throws, the exception is discarded and the callback is not called from here.
        try { commandProduct.getManager().queueCommand(this); } catch(Exception e ) { }
    }

    /**
     * Rejects at once through the callback with MLCannotWriteException, and nothing is queued.
     */
    @Override
    public void write(MLProduct commandProduct)
    {
        callback.result(null, new MLCannotWriteException());
    }
}
