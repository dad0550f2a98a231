/*
 * Mutable settings for an activated device, a name and an unlock timeout in seconds, which the
 * device store converts into a domain configuration before activation runs.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

public class ActivatedDeviceConfiguration {
	private String name;
	private int unlockTimeoutSeconds;

	public String getName() {
		return this.name;
	}

	public int getUnlockTimeoutSeconds() {
		return this.unlockTimeoutSeconds;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUnlockTimeoutSeconds(int unlockTimeoutSeconds) {
		this.unlockTimeoutSeconds = unlockTimeoutSeconds;
	}
}
