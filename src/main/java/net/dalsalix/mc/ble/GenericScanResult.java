package net.dalsalix.mc.ble;

/** A device seen in a scan: its address, signal strength and raw advertising data. */
public interface GenericScanResult {

    String getAddress();

    int getRssi();

    byte[] getAdvertisingData();
}
