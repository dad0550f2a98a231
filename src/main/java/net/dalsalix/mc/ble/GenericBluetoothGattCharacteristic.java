package net.dalsalix.mc.ble;

public interface GenericBluetoothGattCharacteristic {

    String getUuid();

    byte[] getValue();

    void setValue(byte[] value);

    /** true: write with response; false: without. */
    void setWriteType(boolean withResponse);
}
