/*
 * Takes credentials from the app; ActivatedDevice passes the first argument on as the domain and
 * the second as the key.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

public interface CredentialsHandler {
	void sendCredentials(String sitePassword, String siteUsername);
}
