/*
 * Holds one fixed user name and its bytes, encoded once with the platform default charset.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public class DefaultUser {

    private String userName="sweDoorUser";
    private byte[] userNameBytes = userName.getBytes();

    public byte[] getUserNameBytes() {
        // Returns the stored array itself, so a caller that writes into it changes what later
        // calls see.
        return userNameBytes;
    }
}
