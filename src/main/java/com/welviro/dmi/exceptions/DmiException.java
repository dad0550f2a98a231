package com.welviro.dmi.exceptions;

import com.welviro.dmi.Dmi_AfiClient;

/**
 * A failed DMI call, with the DMI status it failed with.
 */
public class DmiException extends Exception {
    /** DMI_STATUS_APPLICATION_LAYER_PROTOCOL_ERROR: the lock answered with an AFI error. */
    private static final int DMI_STATUS_APPLICATION_LAYER_PROTOCOL_ERROR = 18;

    public final int dmiStatus;

    public DmiException(int dmiStatus, String message) {
        super(message);
        this.dmiStatus = dmiStatus;
    }

    /**
     * Status 0 is no failure and gives null. An application layer error carries the lock's AFI
     * error, read from the library's last error.
     */
    public static DmiException getExceptionFromDmiStatusInteger(int dmiStatus) {
        if (dmiStatus == 0) {
            return null;
        }
        if (dmiStatus == DMI_STATUS_APPLICATION_LAYER_PROTOCOL_ERROR) {
            return new AfiException(Dmi_AfiClient.lastAfiError());
        }
        return new DmiException(dmiStatus, "DMI status " + dmiStatus);
    }
}
