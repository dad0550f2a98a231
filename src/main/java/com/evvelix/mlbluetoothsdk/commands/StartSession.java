/*
 * Opens a session with the lock. execute writes opcode 0 followed by the product profile directly
 * through gatt, unencrypted. completion requires status byte 0 to be zero, takes bytes 1-6 as the
 * device nonce and passes the remaining bytes, the product key and the nonce to a reflectively
 * resolved isValidProduct. Only if that call does not throw does it advance the nonce and set
 * device.hasSession and product.isConnected. Any failure calls back with
 * MLCouldNotStartSessionError.
 */
package com.evvelix.mlbluetoothsdk.commands;

import android.text.TextUtils;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Nonce;
import com.evvelix.mlbluetoothsdk.constants.ResponseCodes;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLCouldNotStartSessionError;
import com.evvelix.mlbluetoothsdk.security.ClassResolver;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class StartSession extends BaseCommand {

    public StartSession(MLCommandCallback callback) {
        this.callback = callback;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] data) {

        // An empty reply throws here, before any callback.
        byte status = data[0];

        // A non-zero status marks the product disconnected and leaves the nonce and session flags
        // untouched.
        if(status != (byte)0x00) {
            callback.result(null, new MLCouldNotStartSessionError(ResponseCodes.ErrorString(status)));
            product.isConnected = false;
            return;
        }

        // Unlike the other commands, this is set only once the status byte is zero.
        bluetoothSuccess = true;
        // Bytes 1-6 (six bytes) become the nonce and bytes 7 onward the verification payload. For
        // example, a 23-byte reply yields a 16-byte payload. A reply shorter than 7 bytes makes
        // the second copyOfRange throw.
        device.nonce = new Nonce(Arrays.copyOfRange(data, 1, 7));
        ByteBuffer dataBuffer = ByteBuffer.wrap(Arrays.copyOfRange(data, 7, data.length));

        try {
            try {
                // The verifier class is resolved at runtime and its isValidProduct method called reflectively
                ((Class) ClassResolver.resolve(TextUtils.getTrimmedLength(""),
                        (char) (33082 - android.os.Process.getGidForName("")),
                        TextUtils.getOffsetBefore("", 0) + 42))
                        .getMethod("isValidProduct", byte[].class, byte[].class, byte[].class)
                        .invoke(null, product.key, device.nonce.getBytes(), dataBuffer.array());
            } catch (InvocationTargetException e) {
                // Report the verifier's own failure instead of the reflection wrapper
                Throwable cause = e.getCause();
                // Errors are rethrown unchanged and are not caught by the outer catch(Exception),
                // so they leave completion with no callback.
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                // A null cause rethrows the wrapper, which the outer handler then reports.
                throw e;
            }
        }catch(Exception e) {
            // The return value of invoke is discarded, so validity is signalled only by not
            // throwing. On failure the nonce stays assigned, but hasSession and isConnected are
            // not set here.
            e.printStackTrace();
            callback.result(null, new MLCouldNotStartSessionError("Could not verify validity of product"));
            return;
        }

        // The nonce is advanced once, and only after verification passes.
        device.nonce.advance();
        device.hasSession = true;
        product.isConnected = true;
        callback.result("Success", null);
        return;
    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        // The nonce is assigned only in completion, so this request is sent without encryption and
        // with a direct writeCharacteristic instead of advanceNonceAndWrite.
        ByteBuffer value = ByteBuffer.allocate(1 + product.profile.length);
        value.put((byte)0);
        value.put(product.profile);
        device.characteristic.setValue(value.array());
        device.gatt.writeCharacteristic(device.characteristic);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        // Always valid.
        return ValidationState.Valid;
    }
}
