/*
 * Wraps an Android BluetoothGattCharacteristic so the generic layer can read its UUID and value,
 * set its value and choose its write type. getInner lets the device adapter unwrap it for platform
 * calls.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class GenericBluetoothGattCharacteristicOSImpl implements GenericBluetoothGattCharacteristic
{
    private final BluetoothGattCharacteristic inner;


    public GenericBluetoothGattCharacteristicOSImpl(BluetoothGattCharacteristic inner)
    {
        this.inner = inner;
    }


    public BluetoothGattCharacteristic getInner()
    {
        return this.inner;
    }

    @Override
    public String getUuid()
    {
        // Gives the standard hyphenated string form of the UUID.
        return this.inner.getUuid().toString();
    }

    @Override
    public byte[] getValue()
    {
        return this.inner.getValue();
    }

    @Override
    public void setValue(byte[] value)
    {
        this.inner.setValue(value);
    }

    @Override
    public void setWriteType(boolean withResponse)
    {
        // true selects WRITE_TYPE_DEFAULT, where the remote device acknowledges the write; false
        // selects WRITE_TYPE_NO_RESPONSE.
        this.inner.setWriteType(withResponse ?
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }
}
