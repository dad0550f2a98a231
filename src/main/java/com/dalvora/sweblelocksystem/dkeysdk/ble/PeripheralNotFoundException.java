/*
 * Checked exception that carries only a message, raised when a peripheral cannot be found.
 */
package com.dalvora.sweblelocksystem.dkeysdk.ble;

public class PeripheralNotFoundException extends Exception
{
    public PeripheralNotFoundException(String message)
    {
        super(message);
    }
}
