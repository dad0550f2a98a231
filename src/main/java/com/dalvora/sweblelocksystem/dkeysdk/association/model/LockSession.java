package com.dalvora.sweblelocksystem.dkeysdk.association.model;

import com.dalvora.sweblelocksystem.dkeysdk.association.controller.AssociationController;
import com.dalvora.sweblelocksystem.dkeysdk.database.DeviceIdFormatter;

/**
 * Session given to onReady once the lock is ready; it has no setters, so it does not change after
 * creation.
 */
public class LockSession extends PlaceholderModel {
    private String deviceName;
    private String sessionToken;
    private long lockId;

    private LockSession(long lockId, String deviceName, String sessionToken) {
        this.deviceName = deviceName;
        this.sessionToken = sessionToken;
        this.lockId = lockId;
    }

    /**
     *
     * @param lockId the id of the lock
     * @param deviceName the name of the lock
     * @param sessionToken the session token
     * @return a new session
     */
    public static LockSession create(long lockId, String deviceName, String sessionToken) {
        return new LockSession(lockId, deviceName, sessionToken);
    }

    public long getLockId() {
        return lockId;
    }

    /**
     *
     * @return lock id as text
     */
    public String getLockIdText() {
        return DeviceIdFormatter.format(lockId);
    }

    /**
     *
     * @return the session token
     */
    public String getSessionToken() {
        return sessionToken;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     *
     * @param password
     */
    public void submitPassword(String password) {
        // The PIN is sent to the association controller together with this session.
        AssociationController.getInstance().submitPin(this, password);
    }
}
