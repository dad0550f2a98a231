package com.dalvora.sweblelocksystem.dkeysdk.association.callback;

/**
 * Activation callback that is also told when the lock could not be found.
 */
public interface LockNotFoundListener extends ActivationListener {
    /**
     * Called when the lock could not be found.
     */
    public void onNotFound();

}
