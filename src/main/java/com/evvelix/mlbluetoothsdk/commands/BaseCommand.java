/*
 * Holds the shared request and reply handling for lock commands. A subclass fills a ByteBuffer
 * with an opcode and its arguments, stores the output of encryptCommand on the device
 * characteristic, and calls advanceNonceAndWrite. When the reply arrives, its completion calls
 * decryptResponse and reports to a callback. The device nonce is state that both directions share:
 * a request encrypted with nonce N is followed by an advance to N+1, the reply is decrypted with
 * N+1, and a successful decryption advances it to N+2.
 */
package com.evvelix.mlbluetoothsdk.commands;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.constants.ResponseCodes;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.security.ClassResolver;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * All commands must extend this
 * that way can make sure the device is in a valid state before executing.
 */
public abstract class BaseCommand {

    /**
     * Outcome of decryptResponse: every return path sets exactly one of data or exception, so
     * callers check exception first and read data only when it is null.
     */
    public class DecryptResult{
        public byte[] data;
        public Exception exception;
    }
    /**
     * Handles the bluetooth response for the descendant classes.
     */
    public MLCommandCallback callback;
    /**
     * True if the bluetooth call was successful.
     */
    public boolean bluetoothSuccess = false;

    public void setBluetoothSuccess(boolean bluetoothSuccess){
        this.bluetoothSuccess = bluetoothSuccess;
    }
    /**
     * Checks to see if the device is in a state to execute the command.
     */
    public abstract ValidationState isValid(MLProduct product);
    /**
     * Pathway the command will execute through
     */
    public abstract void execute(ClientDevice device,MLProduct product);
    /**
     * The completion handler once bluetooth has validated and returned a response
     */
    public abstract void completion(ClientDevice device,MLProduct product,byte[] bluetoothResponse);


    /**
     * Advances the shared nonce before the write, so the next encryption or decryption uses a new
     * value. The characteristic must already hold the encrypted request, and a failed write is
     * rethrown as IllegalStateException with the nonce already advanced.
     */
    public void advanceNonceAndWrite(ClientDevice device, MLProduct product) {
            device.nonce.advance();
            try {
                device.gatt.writeCharacteristic(device.characteristic);
            }catch (Exception e){
                throw new IllegalStateException("Characteristic write failed", e);
            }
    }

    /**
     * Encrypts the buffer's whole backing array, whatever its position, with the product key and
     * the current nonce, then prepends a marker byte of 1, so n bytes of cipher output give a
     * request of n + 1 bytes. Any failure, including one raised inside the reflective call, is
     * rethrown as IllegalStateException with the original message.
     */
    public byte[] encryptCommand(ByteBuffer buffer,
                                    ClientDevice device,
                                    MLProduct product) {
        byte encryptionByte = 0x01;
        byte[] result = null;
        try{
            byte[] key = product.key;
            byte[] nonce = device.nonce.getBytes();
            byte[] buff = buffer.array();
            // The encryption implementation is looked up at runtime and invoked reflectively.
            try {
                long uptimeMillis = SystemClock.uptimeMillis();
                float scrollFriction = ViewConfiguration.getScrollFriction();
                Class<?> clazz = (Class<?>) ClassResolver.resolve(1 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1),
                        (char) (33083 - Color.alpha(0)),
                        (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 41);
                // The resolved class's static method receives key, nonce and plaintext, and the
                // byte array it returns is taken as the encrypted payload.
                result = (byte[]) clazz.getMethod("isEqualTo", byte[].class, byte[].class, byte[].class).invoke(null, key, nonce, buff);
            } catch (Exception e) {
                throw unwrapCause(e);
            }
        }catch(Exception e){
            e.printStackTrace();
            throw new IllegalStateException("Encrypt Command Error: " + e.getMessage(), e);
        }

        ByteBuffer request = ByteBuffer.allocate(result.length + 1);
        request.put(encryptionByte);
        request.put(result);
        return request.array();

    }

    /**
     * Drops the first response byte, decrypts the rest with the product key and the current nonce,
     * then requires both the raw first byte and the first decrypted byte to be 0. Any other value
     * becomes a message through ResponseCodes, and errors are returned in the DecryptResult rather
     * than thrown.
     */
    public DecryptResult decryptResponse(byte[] response,
                                            ClientDevice device,
                                            MLProduct product) {
        byte[] reply = null;
        DecryptResult decryptResult = new DecryptResult();
        try{
            byte[] message = Arrays.copyOfRange(response,1,response.length);

            byte[] key = product.key;
            byte[] nonce = device.nonce.getBytes();

            // The decryption implementation is looked up at runtime and invoked reflectively.
            try {
                long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                Class<?> clazz = (Class<?>) ClassResolver.resolve(View.MeasureSpec.getMode(0),
                        (char) (33082 - ExpandableListView.getPackedPositionChild(0L)),
                        (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 43);
                reply = (byte[]) clazz.getMethod("isValidProduct", byte[].class, byte[].class, byte[].class).invoke(null, key, nonce, message);
            } catch (Exception e) {
                throw unwrapCause(e);
            }
            // Reached only after decryption succeeds, so a reply that fails to decrypt leaves the
            // nonce where it was.
            device.nonce.advance();
        }
        catch (NullPointerException e){
            decryptResult.exception = new Exception("Decrypt Response Error: Lost Connection");
            return decryptResult;

        }
        catch (Exception e){
            e.printStackTrace();
            decryptResult.exception =  new Exception("Decrypt Response Error: " + e.getMessage());
            return decryptResult;
        }

        if(response.length == 0 || response[0] != 0){
            String message;
            try{
                message = ResponseCodes.ErrorString(response[0]);
            }
            catch(ArrayIndexOutOfBoundsException e){
                message = "Empty Response.";
            }
            decryptResult.exception = new Exception(message);
            return decryptResult;
        }


        // The decrypted payload starts with its own status byte, and only a 0 there returns the
        // whole array, status byte included, as data. This is why callers read their fields from
        // index 1.
        if(reply.length == 0 || reply[0] != 0) {
            String message;
            try{
                message = ResponseCodes.ErrorString(reply[0]);
            }
            catch (ArrayIndexOutOfBoundsException e){
                message = "Empty Decrypted Response";
            }
            decryptResult.exception = new Exception("Error in response - " + message);
            return decryptResult;
        }
        else{

            decryptResult.data = reply;
            return decryptResult;
        }

    }

    /**
     * Returns the cause of a failed reflective call so it can be rethrown, or the failure itself.
     */
    private static Exception unwrapCause(Exception e) {
        // An Error cause is rethrown directly because it cannot be returned as an Exception.
        // Otherwise the cause is returned for the caller to throw, or the wrapper itself when its
        // cause is not an Exception.
        Throwable cause = e.getCause();
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        if (cause instanceof Exception) {
            return (Exception) cause;
        }
        return e;
    }

}
