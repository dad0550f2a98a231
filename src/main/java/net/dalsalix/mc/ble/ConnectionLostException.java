package net.dalsalix.mc.ble;

import java.io.IOException;

/** The BLE connection to the device was lost. */
public class ConnectionLostException extends IOException {
}
