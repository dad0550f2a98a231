package com.dalvora.sweblelocksystem.dkeysdk.association.model;

/**
 * Base for scanned and activated locks: id, BLE address and name, filled in by subclass
 * constructors.
 */
public class Device {

    protected long deviceId;
    protected String bleAddress;
    protected String name;
    /**
     * The sdk has scanned the device by its deviceId. Without the proper Ble-address it is not possible to
     * connect to a lock so the lock must be rescanned to get the ble-address.
     */
    protected boolean addressMissing = false;

    /**
     *
     * @param bleAddress
     */
    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    /**
     *
     * @param addressMissing
     */
    public void setAddressMissing(boolean addressMissing) {
        this.addressMissing = addressMissing;
    }
}
