/*
 * Declares a lock session driver whose operations return nothing; their outcome arrives later on
 * the Delegate. Most operations have a success callback and an error callback that carries a
 * numeric code and a message. Bytes the driver wants sent go out through dmiDataToDevice, and
 * bytes read from the device come back through dataFromDevice.
 */
package ai.unloc.unloc.vendors.danalock.dmi;

public interface DanalockDmi {
    public interface Delegate {
        public void dmiAuthenticated();
        public void dmiAuthenticatingError(Integer code, String message);
        public void dmiConnected();
        public void dmiConnectingError(Integer code, String message);
        public void dmiConnectingErrorForceBleDisconnect();
        public void dmiDataToDevice(byte[] data, Runnable onSent);
        public void dmiDeviceInformation(String deviceInformation);
        public void dmiDisconnected();
        public void dmiDisconnectingError(Integer code, String message);
        public void dmiInitialized();
        public void dmiInitializedError(Integer code, String message);
        public void dmiOperated();
        public void dmiOperatingError(Integer code, String message);
    }

    public void authenticate(byte[] credential);
    public void connect(String dmiSerial);
    public void dataFromDevice(byte[] data);
    public void disconnect();
    public Double getBatteryFromManufacturerData(byte[] advertisingKey, byte[] manufacturerData);
    public void getDeviceInformation();
    public void initialize(String keyId, String keySerialNumberHex);
    public void operate(Boolean intendedOpen);
    public void setDelegate(Delegate delegate);
}
