/*
 * Reads or writes the primary passcode, which the device stores as an arrow code or a numeric code
 * depending on the setting's DataType. read or write sets actionType and queues the command.
 * isValid checks license and support and looks up the setting, and for a write it also validates
 * the passcode and encodes it into payload. completion decodes a read into a String array, or
 * after a write echoes the submitted passcode.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.utility.ArrowCodeUtility;
import com.evvelix.mlbluetoothsdk.utility.NumpadCodeUtility;
import com.evvelix.mlbluetoothsdk.validation.MemoryValidation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PrimaryPasscode extends BaseMemoryInteraction {
    /**
     * The caller's code: it is the input for a write and is returned unchanged by completion after
     * a write.
     */
    private String[] passcode;

    public PrimaryPasscode(String[] passcode, MLProduct product, MLCommandCallback<String []> cb)
    {
        super();
        this.callback = cb;
        this.product = product;
        this.passcode = passcode;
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

        if(actionType == MemoryActionType.read)
        {
            String[] code;

            // Any DataType other than Code_Arrows is decoded as a numeric code, whereas isValid
            // builds a payload only for Code_Arrows and Code_Numbers.
            if(setting.DataType.equals("Code_Arrows"))
            {
                code = ArrowCodeUtility.convertArrowCode(decodeInt(result.data));
            }
            else
            {
                code = NumpadCodeUtility.convertNumpadCode(decodeLong(result.data));
            }

            this.callback.result(code, null);
        }
        else
        {
            // After a write, the callback gets back the passcode that was sent rather than data
            // from the reply.
            this.callback.result(this.passcode, null);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        ValidationState baseState = super.isValid(product);

        if(baseState != ValidationState.Valid)
        {
            return baseState;
        }

        if(!product.memoryMap.hasSetting(SettingType.PrimaryPasscode))
        {
            return ValidationState.HardwareDoesNotSupport;
        }

        if(!LicenseManager.isSettingAllowed(SettingType.PrimaryPasscode))
        {
            return ValidationState.CommandNotAllowed;
        }

        setting = BaseMemoryInteraction.findSetting(product, SettingType.PrimaryPasscode);

        // The encoding happens here rather than in execute, so payload exists only once isValid
        // has run for a write.
        if(actionType == MemoryActionType.write)
        {
            MemoryValidation<String []> validator = new MemoryValidation<>(setting.Validation, this.passcode);

            if(!validator.runChecks())
            {
                return ValidationState.InputNotValid;
            }

            //put in payload
            if(setting.DataType.equals("Code_Arrows"))
            {
                // The buffer is setting.Size bytes, so putInt needs a Size of at least 4 and
                // putLong below needs at least 8, or ByteBuffer throws BufferOverflowException.
                // Any extra bytes stay zero.
                payload = ByteBuffer.allocate(setting.Size).order(ByteOrder.LITTLE_ENDIAN).putInt(ArrowCodeUtility.buildArrowCode(this.passcode)).array();
            }
            else if(setting.DataType.equals("Code_Numbers"))
            {
                payload = ByteBuffer.allocate(setting.Size).order(ByteOrder.LITTLE_ENDIAN).putLong(NumpadCodeUtility.buildNumpadCode(this.passcode)).array();
            }
        }
        else if(actionType != MemoryActionType.read)
        {
            return ValidationState.CommandNotAllowed;
        }

        return ValidationState.Valid;
    }

    @Override
    public void read(MLProduct product) {
        actionType = MemoryActionType.read;

        try
        {
            // Queue failures are dropped without reaching the callback.
            product.getManager().queueCommand(this);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void write(MLProduct product) {
        actionType = MemoryActionType.write;

        try
        {
            product.getManager().queueCommand(this);
        }
        catch (Exception e)
        {
        }
    }
}
