package ai.unloc.unloc.vendors.evvelix;

/**
 * Maps device ids to the DeviceSession connecting to them while ConnectEvvelixState runs.
 */
interface ConnectEvvelixStateDelegate {
    void setConnectingDeviceSession(DeviceSession deviceSession, String deviceId);
    void removeConnectingDeviceSession(String deviceId);
}
