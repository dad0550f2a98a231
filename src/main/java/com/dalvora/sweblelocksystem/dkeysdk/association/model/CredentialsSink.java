/*
 * Receives the username and password asked for through CredentialsListener.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.model;

public interface CredentialsSink {
    /**
     *
     * @param username
     * @param password
     */
    void sendCredentials(String username, String password);

}
