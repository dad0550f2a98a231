/*
 * Asks for credentials with a user hint; the implementer answers by passing a username and
 * password to the given sink.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.callback;

import com.dalvora.sweblelocksystem.dkeysdk.association.model.CredentialsSink;

public interface CredentialsListener {

    /**
     *
     * @param credentialsSink receives the requested credentials
     */
    void credentialsRequired(String userHint, CredentialsSink credentialsSink);

}
