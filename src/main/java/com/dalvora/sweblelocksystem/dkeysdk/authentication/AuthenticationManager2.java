package com.dalvora.sweblelocksystem.dkeysdk.authentication;

import com.dalvora.sweblelocksystem.dkeysdk.ble.BleConnectionManager;
import com.dalvora.sweblelocksystem.dkeysdk.model.SweDevice;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.SessionResult;

/**
 * Most per-lock operations take the target SweDevice; the send methods receive their key and SHB
 * flag on each call.
 */
public interface AuthenticationManager2 {

    public BleConnectionManager getBluetooth()  ;

    public AuthState getAuthentication(SweDevice lock) ;
    public void disconnect(SweDevice lock, SessionResult result) ;
    // An accepted PIN switches the session to the encryption its key now gives.
    public void enableEncryption(SweDevice lock)  ;
    public boolean isAuthenticated()  ;
    public void startAuthentication(SweDevice lock, boolean keepAlive) ;

    public void setCipherKeys(final byte[] sessionKeys, final byte[] primaryIv, final boolean encrypt)  ;
    public void sendCommand(SweDevice lock, com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse command) throws NotAuthenticatedException ;

    public byte[] hashPin(String pin)  ;
    public void sendData(String address, byte[] data)  ;

    public void setEncryptionIv(byte[] iv)  ;
    public void setSessionKeys(byte[] sessionKeys)  ;

    public byte[] hashPin(byte[] pin)   ;


    /**
     * These codes are sent as the AUTH_STATE broadcast extra, so changing one changes what
     * receivers see.
     */
    public enum AuthState {
        NOT_AUTHENTICATED(0),
        AUTHENTICATING(1),
        AUTHENTICATED(2),
        DISCONNECTING(3);

        private final int code;

        AuthState(int value)
        {
            this.code = value;
        }

        public int getCode()
        {
            return code;
        }
    }
}
