/*
 * Sends a firmware update as an authenticated memory write, reusing WriteAuthenticatedCommand for
 * every step; each override only calls the superclass. isValid passes through any non-Valid state
 * and otherwise returns Valid, so its result always equals the superclass's.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

public class FirmwareUpdateCommand extends WriteAuthenticatedCommand {
    public FirmwareUpdateCommand(String firmware, MLProduct product, MLCommandCallback<String> cb) {
        super(firmware, product, cb);
    }

    @Override
    public void completion(ClientDevice client, MLProduct product, byte[] data) {
        super.completion(client, product, data);
    }

    @Override
    public void execute(ClientDevice client, MLProduct product) {
        super.execute(client, product);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        ValidationState baseState = super.isValid(product);

        if (baseState != ValidationState.Valid) {
            return baseState;
        }

        return ValidationState.Valid;
    }

    @Override
    public void read(MLProduct product) {
        super.read(product);
    }

    @Override
    public void write(MLProduct product) {
        super.write(product);
    }

    // The index is accepted but not used
    public FirmwareUpdateCommand(String firmware, int index, MLProduct product, MLCommandCallback<String> cb) {
        super(firmware, product, cb);
    }
}
