package com.dalvora.sweblelocksystem.dkeysdk.association.controller;

import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceList;

/**
 * Keeps the activated devices and hears when the controllers change them.
 */
public interface ActivatedDeviceStore {

    DeviceList getDeviceList();

    ActivatedDevice2 findByAddress(String bleAddress);

    void onBleAddressUpdated(long deviceId, String bleAddress);

    void onDeviceUpdated(ActivatedDevice2 device);

    void onDevicesUpdated(DeviceList deviceList);
}
