package com.evvelix.mlbluetoothsdk.bluetoothscanner;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Nonce{
    private static final byte[] PAD = {0,0,0,0,0,0,0};
    private long counter;

    public Nonce(byte[] nonceBytes){
        counter = 0;
        ByteBuffer buffer = ByteBuffer.allocate(8);
        ((Buffer) buffer).clear();
        buffer.put(PAD, 0, 2); //2 bytes

        if(nonceBytes.length >= 13){
            // a full nonce carries the six counter bytes from offset 7
            buffer.put(nonceBytes, 7, 6);
        } else if(nonceBytes.length >= 6) {
            buffer.put(nonceBytes, 0, 6);
        }

        ((Buffer) buffer).flip();
        buffer.order(ByteOrder.BIG_ENDIAN);

        counter = buffer.getLong();
    }

    public void advance(){
        //have to cast pow as a (long)
        counter = (counter + 1) % (long)Math.pow(2.0, 48.0);
    }

    public byte[] getBytes(){

        ByteBuffer nonce = ByteBuffer.allocate(13);

        //8 for counter and 5 for pad
        nonce.put(PAD, 0, 5); //5 bytes - remaining bytes(5) of counter get padded to the front of nonce

        // Put the last 8 bytes for the 64-bit counter
        nonce.order(ByteOrder.BIG_ENDIAN);
        nonce.putLong(counter);
        ((Buffer) nonce).flip();

        return nonce.array();

    }

    @Override
    public String toString(){
        return Long.toString(counter);
    }
}
