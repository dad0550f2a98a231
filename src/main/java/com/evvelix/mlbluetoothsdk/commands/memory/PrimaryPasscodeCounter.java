/*
 * Reads the primary passcode counter as an int and refuses writes. Unlike the other counters, it
 * looks up its setting in the constructor and again in isValid after the license and support
 * checks. completion decrypts the reply and reports the decoded counter or an error through the
 * callback.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLCannotWriteException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

public class PrimaryPasscodeCounter extends BaseMemoryInteraction {
    public PrimaryPasscodeCounter(MLProduct product, MLCommandCallback<Integer> cb)
    {
        super();
        this.callback = cb;
        this.product = product;

        // This can be null if the memory map lacks the entry; isValid assigns it again once its
        // checks pass.
        setting = BaseMemoryInteraction.findSetting(product, SettingType.PrimaryPasscodeCounter);
    }

    @Override
    public void completion(ClientDevice client, MLProduct product, byte[] data) {
        DecryptResult result = decryptResponse(data,client, product);

        // This is set before the decrypt check, so a decryption error still counts as a Bluetooth
        // success.
        bluetoothSuccess = true;
        if(result.exception != null)
        {
            // Unlike the decode path below, an exception thrown by the callback here is not
            // caught.
            this.callback.result(null, result.exception);
            return;
        }

        // An exception from decodeInt, or from the success callback, is reported as an error; a
        // second failure is dropped.
        try {
            int counter = this.decodeInt(result.data);
            this.callback.result(counter, null);
        } catch (Exception e) {
            try {
                this.callback.result(null, e);
            }
            catch (Exception ex)
            {
            }
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        ValidationState baseState = super.isValid(product);

        if(baseState != ValidationState.Valid)
        {
            return baseState;
        }

        if(!product.memoryMap.hasSetting(SettingType.PrimaryPasscodeCounter))
        {
            return ValidationState.HardwareDoesNotSupport;
        }

        if(!LicenseManager.isSettingAllowed(SettingType.PrimaryPasscodeCounter))
        {
            return ValidationState.CommandNotAllowed;
        }

        setting = BaseMemoryInteraction.findSetting(product, SettingType.PrimaryPasscodeCounter);

        return ValidationState.Valid;
    }

    @Override
    public void read(MLProduct product) {
        actionType = MemoryActionType.read;

        try {
            // Queue failures are dropped without reaching the callback.
            product.getManager().queueCommand(this);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void write(MLProduct product)
    {
        try {
            // Refuses at once with MLCannotWriteException, and any exception thrown by the
            // callback is swallowed.
            this.callback.result(null, new MLCannotWriteException());
        }
        catch (Exception ex)
        {
        }
    }
}
