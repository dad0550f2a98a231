/*
 * log and debug discard their arguments, and debugException prints the stack trace only when
 * BuildConfig.DEBUG is set.
 */
package com.evvelix.mlbluetoothsdk.utility;

import com.evvelix.mlbluetoothsdk.BuildConfig;

public class Logger
{
    public static void log(String component, String aMessage)
    {
    }

    public static void debug(String component, String aMessage)
    {
    }

    public static void debugException(Exception aException)
    {
        if (BuildConfig.DEBUG)
        {
            aException.printStackTrace();
        }
    }
}
