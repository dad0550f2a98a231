/*
 * Sends a caller-supplied Base64 string to the product as an authenticated memory write and
 * reports either "Success" or the decryption error. write decodes the string into the payload,
 * marks the action as writeAuthenticated and queues the command. completion then answers through
 * its own String callback rather than the inherited one.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import android.util.Base64;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

public class WriteAuthenticatedCommand extends BaseMemoryInteraction {
    private MLCommandCallback<String> resultCallback;
    private String encoded;

    public WriteAuthenticatedCommand(String passedEncoded, MLProduct passedProduct, MLCommandCallback<String> callback) {
        product = passedProduct;
        encoded = passedEncoded;
        resultCallback = callback;
    }

    @Override
    public void completion(ClientDevice device, MLProduct commandProduct, byte[] response) {
        BaseCommand.DecryptResult result = decryptResponse(response, device, commandProduct);
        bluetoothSuccess = true;

        if(result.exception != null) {
            resultCallback.result(null,result.exception);

            return;
        }

        resultCallback.result("Success",null);
    }

    /**
     * No hardware or license check is made beyond the base class call, and the result is always
     * Valid.
     */
    @Override
    public ValidationState isValid(MLProduct commandProduct) {
        super.isValid(commandProduct);

        return ValidationState.Valid;
    }

    @Override
    public void read(MLProduct commandProduct) { }

    @Override
    public void write(MLProduct commandProduct) {
        // Decoding happens outside the try, so malformed Base64 makes Base64.decode throw
        // IllegalArgumentException to the caller of write, and nothing is queued.
        payload = Base64.decode(encoded,Base64.DEFAULT);
        actionType = MemoryActionType.writeAuthenticated;
        try { commandProduct.getManager().queueCommand(this); } catch(Exception e ) { }
    }
}
