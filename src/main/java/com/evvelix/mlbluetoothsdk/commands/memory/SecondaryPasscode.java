/*
 * Reads or writes one of five secondary passcodes, chosen by index, each stored as an arrow code
 * or a numeric code. read or write sets actionType and queues the command. isValid checks
 * licensing and support, maps the index to a setting, and for writes validates and encodes the
 * passcode into payload. completion turns a read reply into a String array, or echoes the
 * submitted passcode after a write.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLInputIncorrectException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.utility.ArrowCodeUtility;
import com.evvelix.mlbluetoothsdk.utility.NumpadCodeUtility;
import com.evvelix.mlbluetoothsdk.validation.MemoryValidation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SecondaryPasscode extends BaseMemoryInteraction {
    private String[] passcode;
    /**
     * Selects which secondary passcode to address. Only 1 to 5 are accepted, but the range is
     * checked in isValid, not in the constructor.
     */
    private int index;

    public SecondaryPasscode(int index, String[] passcode, MLProduct product, MLCommandCallback<String[]> cb) {
        super();
        this.callback = cb;
        this.product = product;
        this.passcode = passcode;
        this.index = index;
    }

    @Override
    public void completion(ClientDevice client, MLProduct product, byte[] data) {
        DecryptResult result = decryptResponse(data, client, product);

        // This is set before the decrypt check, so a decryption error still counts as a Bluetooth
        // success.
        bluetoothSuccess = true;
        if (result.exception != null) {
            this.callback.result(null, result.exception);
            return;
        }

        if (actionType == MemoryActionType.read) {
            String[] code;

            // Any DataType other than Code_Arrows is decoded as a numeric code.
            if (setting.DataType.equals("Code_Arrows")) {
                code = ArrowCodeUtility.convertArrowCode(decodeInt(result.data));
            } else {
                code = NumpadCodeUtility.convertNumpadCode(decodeLong(result.data));
            }

            this.callback.result(code, null);
        } else {
            // After a write, the callback gets back the passcode that was sent rather than data
            // from the reply.
            this.callback.result(this.passcode, null);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        ValidationState baseState = super.isValid(product);

        if (baseState != ValidationState.Valid) {
            return baseState;
        }

        // Support and license are checked against SecondaryPasscode1 for every index, so index 4
        // passes them whenever SecondaryPasscode1 is listed and licensed, and only afterwards is
        // SecondaryPasscode4 looked up.
        if (!product.memoryMap.hasSetting(SettingType.SecondaryPasscode1)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        if (!LicenseManager.isSettingAllowed(SettingType.SecondaryPasscode1)) {
            return ValidationState.CommandNotAllowed;
        }

        // The index is mapped after the support and license checks, so an out-of-range index on
        // unsupported hardware reports HardwareDoesNotSupport first.
        switch (this.index) {
            case 1 ->
                    setting = BaseMemoryInteraction.findSetting(product, SettingType.SecondaryPasscode1);
            case 2 ->
                    setting = BaseMemoryInteraction.findSetting(product, SettingType.SecondaryPasscode2);
            case 3 ->
                    setting = BaseMemoryInteraction.findSetting(product, SettingType.SecondaryPasscode3);
            case 4 ->
                    setting = BaseMemoryInteraction.findSetting(product, SettingType.SecondaryPasscode4);
            case 5 ->
                    setting = BaseMemoryInteraction.findSetting(product, SettingType.SecondaryPasscode5);
            // An index outside 1 to 5 fails validation; ProductManager.nextCommand reports it.
            default -> {
                return ValidationState.InputNotValid;
            }
        }

        if (actionType == MemoryActionType.write) {
            MemoryValidation<String[]> validator = new MemoryValidation<>(setting.Validation, this.passcode);

            if (!validator.runChecks()) {
                return ValidationState.InputNotValid;
            }

            //put in payload
            if (setting.DataType.equals("Code_Arrows")) {
                // Payload sizes are fixed at 4 bytes for arrow codes and 8 for numeric codes
                // instead of coming from setting.Size. A numeric code therefore makes a 13-byte
                // write frame with the 32-bit command, or 11 bytes otherwise.
                payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ArrowCodeUtility.buildArrowCode(this.passcode)).array();
            } else if (setting.DataType.equals("Code_Numbers")) {
                payload = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(NumpadCodeUtility.buildNumpadCode(this.passcode)).array();
            }
        } else if (actionType != MemoryActionType.read) {
            // An action that is neither read nor write, such as writeAuthenticated, is refused
            // here.
            return ValidationState.CommandNotAllowed;
        }

        return ValidationState.Valid;
    }

    @Override
    public void read(MLProduct product) {
        actionType = MemoryActionType.read;

        try {
            // Queue failures are dropped without reaching the callback.
            product.getManager().queueCommand(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void write(MLProduct product) {
        actionType = MemoryActionType.write;

        try {
            product.getManager().queueCommand(this);
        } catch (Exception e) {
        }
    }
}
