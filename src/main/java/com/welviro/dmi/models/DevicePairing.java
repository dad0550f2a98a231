package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_SerialNumber;

/**
 * A device paired with the lock: its role (the outer tag), serial number and product type.
 */
public class DevicePairing extends DmiStatus {
    private final int role;
    private final Dmi_SerialNumber serialId;
    private final int product_type;

    public DevicePairing(int status, int role, Dmi_SerialNumber serialId, int product_type) {
        super(status);
        this.role = role;
        this.serialId = serialId;
        this.product_type = product_type;
    }

    public int getRole() {
        return role;
    }

    public Dmi_SerialNumber getSerialId() {
        return serialId;
    }

    public int getProduct_type() {
        return product_type;
    }
}
