package net.dalsalix.mc.ble;

public class GenericScanResultImpl implements GenericScanResult {

    private final String address;
    private final int rssi;
    private final byte[] advertisingData;

    public GenericScanResultImpl(String address, int rssi, byte[] advertisingData) {
        this.address = address;
        this.rssi = rssi;
        this.advertisingData = advertisingData;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public byte[] getAdvertisingData() {
        return advertisingData;
    }
}
