/*
 * Callback invoked when credentials are required for the given id, with a CredentialsHandler
 * passed along.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners;

import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.CredentialsHandler;

public interface KeyCredentialsListener {
    void credentialsRequired(final String id, final CredentialsHandler credentialsHandler);
}
