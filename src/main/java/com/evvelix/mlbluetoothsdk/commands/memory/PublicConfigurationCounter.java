/*
 * Reads the public configuration counter as an int and refuses writes. read queues the command.
 * isValid checks the command and setting licenses and memory-map support, then looks up the
 * setting that execute and decodeInt rely on. completion returns the decoded value or an error
 * through the callback.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLCannotWriteException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

public class PublicConfigurationCounter extends BaseMemoryInteraction {
    public PublicConfigurationCounter(MLProduct product, MLCommandCallback<Integer> cb)
    {
        super();
        this.callback = cb;
        this.product = product;
    }

    @Override
    public void completion(ClientDevice client, MLProduct product, byte[] data) {
        DecryptResult result = decryptResponse(data,client, product);

        // This is set before the decrypt check, so a decryption error still counts as a Bluetooth
        // success.
        bluetoothSuccess = true;
        if(result.exception != null)
        {
            this.callback.result(null, result.exception);
            return;
        }

        // decodeInt reads Size 1 as a signed byte and Size 2 as a signed short, so a raw count of
        // 0x80 in a one-byte entry comes back as -128.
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

        if(!product.memoryMap.hasSetting(SettingType.PublicConfigurationCounter))
        {
            return ValidationState.HardwareDoesNotSupport;
        }

        if(!LicenseManager.isSettingAllowed(SettingType.PublicConfigurationCounter))
        {
            return ValidationState.CommandNotAllowed;
        }

        // The lookup comes only after both checks pass, and execute needs it in place.
        setting = BaseMemoryInteraction.findSetting(product, SettingType.PublicConfigurationCounter);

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
        // Reports MLCannotWriteException synchronously; nothing is queued, and an exception from
        // the callback reaches the caller.
        this.callback.result(null, new MLCannotWriteException());
    }
}
