/*
 * Wraps a list of activated devices and starts or stops an activated-device scan through the
 * singleton DkeyConnectionHandler. The list is kept by reference, so getDevices returns the same
 * list that was given to of(), and changes show on both sides.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.model;

import com.dalvora.sweblelocksystem.dkeysdk.association.callback.ActivatedDeviceScanListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.DkeyConnectionHandler;

import java.util.ArrayList;
import java.util.List;

public class DeviceList {
    List<ActivatedDevice2> devices = new ArrayList<>();

    private DeviceList(List<ActivatedDevice2> devices) {
        // Stores the given reference instead of a copy; the empty list from the field initializer
        // is replaced.
        this.devices = devices;
    }

    /**
     *
     * @param devices
     * @return a new list wrapping the given devices
     */
    public static DeviceList of(List<ActivatedDevice2> devices) {
        return new DeviceList(devices);
    }

    public void refresh() {
        // Calls only the handler's stopActivatedScan; the wrapped list is left unchanged.
        DkeyConnectionHandler.getInstance().stopActivatedScan();
    }

    public List<ActivatedDevice2> getDevices() {
        return devices;
    }

    /**
     *
     * @param scanListener
     * @param repeatScan
     */
    public void scan(ActivatedDeviceScanListener scanListener, boolean repeatScan) {
        // Found devices come back through the listener and are not added to this list by this
        // code.
        DkeyConnectionHandler.getInstance().startActivatedScan(scanListener, repeatScan);
    }
}
