/*
 * Reads the device's firmware counter as an int and refuses writes. read queues the command with
 * actionType read. isValid checks licensing and memory-map support, then looks up the setting.
 * completion decrypts the reply and passes the decoded counter or an error to the callback.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLCannotWriteException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

public class FirmwareCounter extends BaseMemoryInteraction {
    public FirmwareCounter(MLProduct product, MLCommandCallback<Integer> cb)
    {
        super();
        this.callback = cb;
        this.product = product;
    }

    @Override
    public void completion(ClientDevice client, MLProduct product, byte[] data) {
        DecryptResult result = decryptResponse(data,client, product);

        // This is set before the decrypt result is checked, so the exchange counts as a Bluetooth
        // success even when decryption reports an error.
        bluetoothSuccess = true;
        if(result.exception != null)
        {
            try {
                this.callback.result(null, result.exception);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return;
        }

        // An exception from decodeInt, or from the success callback itself, is handed back to the
        // callback as an error; a second failure there is dropped.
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

        if(!product.memoryMap.hasSetting(SettingType.FirmwareCounter))
        {
            return ValidationState.HardwareDoesNotSupport;
        }

        if(!LicenseManager.isSettingAllowed(SettingType.FirmwareCounter))
        {
            return ValidationState.CommandNotAllowed;
        }

        // The lookup comes after both checks pass, and it has to be done before execute, which
        // reads setting.Address and setting.Size.
        setting = BaseMemoryInteraction.findSetting(product, SettingType.FirmwareCounter);

        return ValidationState.Valid;
    }

    @Override
    public void read(MLProduct product) {
        actionType = MemoryActionType.read;

        try {
            // A failure to queue is dropped here, so the callback never hears about it.
            product.getManager().queueCommand(this);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void write(MLProduct product)
    {
        // Answers at once with MLCannotWriteException without queueing anything.
        this.callback.result(null, new MLCannotWriteException());
    }
}
