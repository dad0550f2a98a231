/*
 * Packs the enabled and confirmed activation flags into one byte value (0, 1 or 2) and unpacks
 * that byte back into the two flags.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public class ActivationFlags
{
    private boolean enabled;
    private boolean confirmed;

    public ActivationFlags()
    {
        enabled = false;
        confirmed = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabled decides first: disabled always gives 0 whatever confirmed holds, so
     * setConfirmed(true) with enabled false still encodes 0 and the confirmed flag is lost on a
     * round trip. Enabled alone gives 1, enabled and confirmed gives 2.
     */
    public byte toByte()
    {
        byte activationFlagByte = 0;

        if (!enabled) activationFlagByte = 0;
        else {
            if (confirmed) activationFlagByte = 2;
            else activationFlagByte = 1;
        }
        return activationFlagByte;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * Inverse of toByte; any byte other than 1 or 2, such as 0x07, leaves both flags false, the
     * same as 0.
     */
    public ActivationFlags(byte activationFlagByte) {

        switch (activationFlagByte)
        {
            case 0:
                enabled = false;
                confirmed = false;
                break;
            case 1:
                enabled = true;
                confirmed = false;
                break;
            case 2:
                enabled = true;
                confirmed = true;
                break;
                default:
                    enabled = false;
                    confirmed = false;
                    break;
        }
    }
}
