package com.dalvora.sweblelocksystem.dkeysdk.storage;

import com.dalvora.sweblelocksystem.dkeysdk.association.controller.ActivatedDeviceStore;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.DeviceList;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ErrorInfo;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.LockSession;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ScannedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ActivatedDevice;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ActivatedDeviceConfiguration;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ActivatedDevices;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ScannedConnectedDevice;
import com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel.ScannedDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the activated devices in both forms (the controllers' ActivatedDevice2 and the app's
 * ActivatedDevice) and turns one form into the other, matching them by device id.
 */
public class DeviceStoreImpl implements ActivatedDeviceStore {

    private static DeviceStoreImpl instance;

    private DeviceList deviceList = DeviceList.of(new ArrayList<ActivatedDevice2>());
    private ActivatedDevices activatedDevices = ActivatedDevices.build(new ArrayList<ActivatedDevice>());
    private final Map<Long, ScannedDevice2> scanned = new HashMap<>();
    private final Map<Long, LockSession> sessions = new HashMap<>();

    public static DeviceStoreImpl getInstance() {
        if (instance == null) {
            instance = new DeviceStoreImpl();
        }
        return instance;
    }

    @Override
    public DeviceList getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(DeviceList deviceList) {
        this.deviceList = deviceList;
    }

    public void setActivatedDevices(ActivatedDevices activatedDevices) {
        this.activatedDevices = activatedDevices;
    }

    @Override
    public ActivatedDevice2 findByAddress(String bleAddress) {
        for (ActivatedDevice2 device : deviceList.getDevices()) {
            if (device.getBleAddress().equals(bleAddress)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public void onBleAddressUpdated(long deviceId, String bleAddress) {
        for (ActivatedDevice2 device : deviceList.getDevices()) {
            if (device.getDeviceId() == deviceId) {
                device.setBleAddress(bleAddress);
                device.setAddressMissing(false);
            }
        }
    }

    @Override
    public void onDeviceUpdated(ActivatedDevice2 device) {
        ActivatedDevice view = findViewActivated(device);
        view.setDeviceName(device.getName());
    }

    @Override
    public void onDevicesUpdated(DeviceList deviceList) {
        setDeviceList(deviceList);
        setActivatedDevices(ActivatedDevices.build(toViewActivatedList(deviceList.getDevices())));
    }

    public ActivatedDevice2 findDomainActivated(ActivatedDevice view) {
        for (ActivatedDevice2 device : deviceList.getDevices()) {
            if (device.getDeviceId() == view.getDeviceId()) {
                return device;
            }
        }
        return null;
    }

    public ActivatedDevice findViewActivated(ActivatedDevice2 device) {
        for (ActivatedDevice view : activatedDevices.getDevices()) {
            if (view.getDeviceId() == device.getDeviceId()) {
                return view;
            }
        }
        ActivatedDevice view = toViewActivated(device);
        activatedDevices.getDevices().add(view);
        return view;
    }

    public List<ActivatedDevice> toViewActivatedList(List<ActivatedDevice2> devices) {
        List<ActivatedDevice> views = new ArrayList<>();
        for (ActivatedDevice2 device : devices) {
            views.add(toViewActivated(device));
        }
        return views;
    }

    private static ActivatedDevice toViewActivated(ActivatedDevice2 device) {
        return ActivatedDevice.build(device.getDeviceId(), device.getBleAddress(), device.getName(), device.getSignalStrength());
    }

    public ErrorInfo toDomainConfiguration(ActivatedDeviceConfiguration configuration) {
        ErrorInfo info = new ErrorInfo();
        info.setCode(configuration.getUnlockTimeoutSeconds());
        info.setMessage(configuration.getName());
        return info;
    }

    public ScannedDevice toViewScanned(ScannedDevice2 device) {
        scanned.put(device.getDeviceId(), device);
        return ScannedDevice.build(device.getDeviceId(), device.getBleAddress(), device.getName());
    }

    public ScannedDevice2 toDomainScanned(ScannedDevice view) {
        ScannedDevice2 device = scanned.get(view.getDeviceId());
        return device != null ? device : ScannedDevice2.create(view.getDeviceId(), view.getBleAddress(), view.getDeviceName());
    }

    public ScannedConnectedDevice toViewScannedConnected(LockSession session) {
        sessions.put(session.getLockId(), session);
        ScannedDevice2 device = scanned.get(session.getLockId());
        return ScannedConnectedDevice.build(session.getLockId(), device != null ? device.getBleAddress() : null, session.getDeviceName());
    }

    public LockSession toDomainScannedConnected(ScannedConnectedDevice view) {
        return sessions.get(view.getDeviceId());
    }
}
