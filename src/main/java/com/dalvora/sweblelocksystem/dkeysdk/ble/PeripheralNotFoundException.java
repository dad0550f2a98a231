package com.dalvora.sweblelocksystem.dkeysdk.ble;

public class PeripheralNotFoundException extends Exception
{
    public PeripheralNotFoundException(String message)
    {
        throw new RuntimeException(message);
    }
}
