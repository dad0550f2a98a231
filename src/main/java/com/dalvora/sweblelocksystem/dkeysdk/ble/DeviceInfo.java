/*
 * Captures the phone's manufacturer and model once at construction and answers per-device
 * questions used for Bluetooth handling. Each query compares the combined "manufacturer Model"
 * string exactly and case-sensitively against hard-coded names, so a device counts only if its
 * string matches character for character.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

import android.os.Build;
import android.text.TextUtils;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

public class DeviceInfo
{
    String manufacturer;
    String manufacturerAndModel;

    public DeviceInfo()
    {
        this.manufacturer = Build.MANUFACTURER;
        // The model is capitalized but the manufacturer is not, so a key reads like "samsung
        // SM-G900F". String concatenation never yields null, so the string switches below cannot
        // throw on a null key.
        this.manufacturerAndModel = this.manufacturer + " " + capitalizeWords(Build.MODEL);
        Logger2.logDebug("GATT", String.format("Manufacturer: %s", this.manufacturer));
        Logger2.logDebug("GATT", String.format("Manufacturer and model: %s", this.manufacturerAndModel));
    }

    /**
     * Uppercases the first letter after the start or after whitespace; characters that are not
     * letters leave the flag set, so "6p" becomes "6P" and "moto g (5)" becomes "Moto G (5)". A
     * null or empty string is returned unchanged.
     */
    private static String capitalizeWords(String str)
    {
        if(TextUtils.isEmpty(str))
        {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder returnString = new StringBuilder();
        for(char c : arr)
        {
            if(capitalizeNext && Character.isLetter(c))
            {
                returnString.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            }
            else if(Character.isWhitespace(c))
            {
                capitalizeNext = true;
            }
            returnString.append(c);
        }
        return returnString.toString();
    }

    /**
     * Returns true only for "Sony D2403" and logs which branch was taken.
     */
    public boolean shouldRemovePairedDevicesOnBtOn()
    {
        boolean shouldRemovePairedDevicesOnBtOn;
        switch (manufacturerAndModel)
        {
            case "Sony D2403": shouldRemovePairedDevicesOnBtOn = true; break;
            default: shouldRemovePairedDevicesOnBtOn = false;
        }
        if(shouldRemovePairedDevicesOnBtOn)
        {
            Logger2.logDebug("DoRemovePairedDevicesOnBTOn", "Sony D2403 treat specially");
        }
        else
        {
            Logger2.logDebug("DoRemovePairedDevicesOnBTOn", "treat standard");
        }
        return shouldRemovePairedDevicesOnBtOn;
    }

    /**
     * Returns true only for the nine listed devices; this method writes no log.
     */
    public boolean isWhitelistedDevice()
    {
        boolean isWhitelistedDevice;
        switch (manufacturerAndModel)
        {
            case "motorola Nexus 6":
            case "Sony F5121":
            case "Sony D2403":
            case "Sony E5823":
            case "samsung SM-G900F":
            case "samsung SM-J320FN":
            case "Google Pixel XL":
            case "LGE LG-M160":
            case "Sony D6503": isWhitelistedDevice = true; break;
            default: isWhitelistedDevice = false;
        }
        return isWhitelistedDevice;
    }

    /**
     * Both the Pixel case and the default set false, so this returns false and logs for every
     * device.
     */
    public boolean canScanWithFilter()
    {
        boolean canScanWithFilter = true;
        switch (manufacturerAndModel)
        {
            case "Google Pixel XL": canScanWithFilter = false; break;
            default: canScanWithFilter = false;
        }
        if(!canScanWithFilter)
        {
            Logger2.logDebug("DoScanWithFilter", manufacturerAndModel + " will not scan with filter, not confirmed working!");
        }
        return canScanWithFilter;
    }

    /**
     * Returns false only for "Sony D2403"; every other device gets true.
     */
    public boolean shouldDisconnectOnAclTimerExpire()
    {
        boolean doSetAclDisconnected = true;
        switch (manufacturerAndModel)
        {
            case "Sony D2403": doSetAclDisconnected = false; break;
            default: doSetAclDisconnected = true;
        }
        if(doSetAclDisconnected)
        {
            Logger2.logDebug("DoSetAclDisconnectedOn20sTimerExpire", "treat standard");
        }
        else
        {
            Logger2.logDebug("DoSetAclDisconnectedOn20sTimerExpire", "Sony D2403 treat specially");
        }
        return doSetAclDisconnected;
    }

    public boolean isHuaweiAneLx1()
    {
        boolean isHuaweiAneLx1;
        switch (manufacturerAndModel)
        {
            case "HUAWEI ANE-LX1": isHuaweiAneLx1 = true; break;
            default: isHuaweiAneLx1 = false;
        }
        return isHuaweiAneLx1;
    }
    /**
     * Returns false for the ten listed devices and logs only when it returns true.
     */
    public boolean isStandardTreatment()
    {
        boolean treatStandard = true;
        switch (manufacturerAndModel)
        {
            case "Sony F5121":
            case "Sony F8331":
            case "TCL 4034X":
            case "samsung SM-J320FN":
            case "HUAWEI ANE-LX1":
            case "LENOVO Lenovo A6020a40":
            case "motorola Moto G (5)":
            case "samsung SM-G900F":
            case "Google Pixel XL":
            case "Sony D2403":  treatStandard = false; break;
            default: treatStandard = true;
        }
        if(treatStandard)
        {
            Logger2.logDebug("Discriminator", "Not Sony D2403 treat standard");
        }
        return treatStandard;
    }
}
