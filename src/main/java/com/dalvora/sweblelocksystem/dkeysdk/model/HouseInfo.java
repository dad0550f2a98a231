/*
 * Pairs an index with a device name in public fields. The no-argument constructor leaves index at
 * -1 and the name empty.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public class HouseInfo
{
    public int index=-1;
    public String deviceName="";

    public HouseInfo()
    {

    }

    public int getIndex()
    {
        return index;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    /**
     * Prints both fields with an "SweHouse" label, for logging.
     */
    @Override
    public String toString()
    {
        return "SweHouse{" +
                "index=" + index +
                ", deviceName='" + deviceName + '\'' +
                '}';
    }

    public HouseInfo(int index, String deviceName)
    {
        this.index = index;
        this.deviceName = deviceName;
    }
}
