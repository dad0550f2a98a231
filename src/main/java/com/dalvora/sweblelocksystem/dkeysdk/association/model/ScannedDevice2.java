/*
 * Represents a lock found by a scan but not yet activated. connectWithListener gives
 * AssociationController a wrapping ActivationListener, which passes every callback on to the
 * caller's listener and also records the latest device state and lock session on this object. A
 * session is kept only while the reported state is CONNECTED. abortAssociation goes through the
 * same singleton controller with this instance.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.model;

import com.dalvora.sweblelocksystem.dkeysdk.association.callback.ActivationListener;
import com.dalvora.sweblelocksystem.dkeysdk.association.controller.AssociationController;
import com.dalvora.sweblelocksystem.dkeysdk.database.DeviceIdFormatter;

public class ScannedDevice2 extends Device {
    private LockSession session;
    private DeviceState2 state;

    private ScannedDevice2(long lockId, String address, String name) {
        // The local initial state is not stored; the state field gets its first value from
        // onDeviceStateChanged.
        DeviceState2 initialState = DeviceState2.DISCONNECTED;
        this.bleAddress = address;
        this.name = name;
        this.deviceId = lockId;
    }

    /**
     *
     * @param lockId
     * @param address
     * @param name
     * @return a new scanned device
     */
    public static ScannedDevice2 create(long lockId, String address, String name) {
        return new ScannedDevice2(lockId, address, name);
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getIdText() {
        // Formats the id with DeviceIdFormatter, as LockSession does.
        return DeviceIdFormatter.format(deviceId);
    }

    public void abortAssociation() {
        // Passes this instance to the controller, so it should be the device whose association was
        // started with connectWithListener.
        AssociationController.getInstance().abortAssociation(this);
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getName() {
        return name;
    }

    /**
     * Starts the association and keeps track of the state and session reported to the listener.
     * @param listener
     */
    public void connectWithListener(final ActivationListener listener) {
        // The wrapper lets this object track the state and session without the caller having to do
        // it.
        ActivationListener activationListener = new ActivationListener() {
            @Override
            public void onActivated(ActivatedDevice2 activatedDevice) {

                listener.onActivated(activatedDevice);
            }

            @Override
            public void onActivationFailed() {

                listener.onActivationFailed();
            }

            @Override
            public void onDeviceStateChanged(DeviceState2 state) {
                // The caller's listener is told before the fields change. Any state other than
                // CONNECTED, such as CONNECTED_MODE_READY or BUSY, drops the stored session.
                listener.onDeviceStateChanged(state);
                ScannedDevice2.this.state = state;
                if (state != DeviceState2.CONNECTED) {
                    ScannedDevice2.this.session = null;
                }

            }

            @Override
            public void onReady(LockSession session) {
                // The session is stored before the caller's listener runs, so it is already in
                // place during that callback.
                ScannedDevice2.this.session = session;
                listener.onReady(session);
            }

            @Override
            public void onWrongCode() {
                listener.onWrongCode();
            }
        };
        AssociationController.getInstance().startAssociation(this, activationListener);
    }

}
