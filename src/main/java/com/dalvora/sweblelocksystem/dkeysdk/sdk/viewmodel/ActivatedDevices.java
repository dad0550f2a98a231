/*
 * Holds a list of activated view devices and runs scans for activated locks. startActivatedScan
 * maps each domain device found into its view counterpart through the DeviceStoreImpl singleton
 * before passing it to the caller's listener, and forwards the end of the scan. stopActivatedScan
 * ends scanning by refreshing the store's device list.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

import com.dalvora.sweblelocksystem.dkeysdk.association.callback.ActivatedDeviceScanListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.storage.DeviceStoreImpl;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewlisteners.ActivatedScanListener;

import java.util.ArrayList;
import java.util.List;

public class ActivatedDevices {
    /**
     * The constructor replaces this initial list with the one passed to build, and getDevices
     * hands back that same list object.
     */
    List<ActivatedDevice> devices = new ArrayList<>();

    private ActivatedDevices(List<ActivatedDevice> list) {
        this.devices = list;
    }

    public static ActivatedDevices build(List<ActivatedDevice> list) {
        return new ActivatedDevices(list);
    }

    public List<ActivatedDevice> getDevices() {
        return this.devices;
    }

    public void startActivatedScan(final ActivatedScanListener activatedScanListener) {
        ActivatedDeviceScanListener scanListener = new ActivatedDeviceScanListener() {

            @Override
            public void activatedDeviceFound(ActivatedDevice2 activatedDevice2) {
                // The store supplies the view object for the found domain device, so the caller
                // receives an ActivatedDevice rather than the domain type.
                ActivatedDevice found = DeviceStoreImpl.getInstance().findViewActivated(activatedDevice2);
                activatedScanListener.activatedDeviceFound(found);
            }

            @Override
            public void onFinished() {
                activatedScanListener.onFinished();
            }
        };
        DeviceStoreImpl.getInstance().getDeviceList().scan(scanListener, false);
    }

    public void stopActivatedScan() {
        // Stopping works through a refresh of the device list rather than a separate stop call.
        DeviceStoreImpl.getInstance().getDeviceList().refresh();
    }
}
