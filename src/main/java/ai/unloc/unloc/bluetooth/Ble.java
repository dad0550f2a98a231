/*
 * Declares the Bluetooth LE contract that every class in this package implements, so the wrappers
 * can be stacked, each holding another Ble and forwarding to it. Devices are addressed by a string
 * id throughout. Scan results and connection events come back asynchronously through the two
 * delegate interfaces rather than as return values. ConnectionConfig gathers the per-connection
 * settings passed to connect, including the byte feeder.
 */
package ai.unloc.unloc.bluetooth;

import ai.unloc.unloc.bluetooth.byteFeeder.BleByteFeeder;

import java.util.Map;

public interface Ble {
    /**
     * Immutable settings for one connect call: every field is final and set only by the
     * constructor, which stores its arguments as given without checking them.
     */
    public static class ConnectionConfig {
        public final String serviceUuid;
        public final String sendCharUuid;
        public final String recvCharUuid;
        public final boolean enableCharacteristicConfigNotification;
        public final boolean enableCharacteristicConfigIndication;
        public final boolean allowCharacteristicWriteNoResponse;
        public final BleByteFeeder byteFeeder;

        public ConnectionConfig(String serviceUuid, String sendCharUuid, String recvCharUuid,
                                boolean enableCharacteristicConfigNotification, boolean enableCharacteristicConfigIndication,
                                boolean allowCharacteristicWriteNoResponse, BleByteFeeder byteFeeder)
        {
            this.serviceUuid = serviceUuid;
            this.sendCharUuid = sendCharUuid;
            this.recvCharUuid = recvCharUuid;
            this.enableCharacteristicConfigNotification = enableCharacteristicConfigNotification;
            this.enableCharacteristicConfigIndication = enableCharacteristicConfigIndication;
            this.allowCharacteristicWriteNoResponse = allowCharacteristicWriteNoResponse;
            this.byteFeeder = byteFeeder;
        }
    }

    /**
     * Callbacks for scan results; in this package BleMultiplexer fans one instance out to many
     * listeners and BleScanGuard forwards to at most one.
     */
    public interface ScanDelegate {
        void deviceDetected(String deviceId, String deviceName, Integer rssi, Map<Integer, byte[]> manufacturerData);
        /**
         * BleMultiplexer handles this by removing the device from its cache of recent sightings,
         * so it is not replayed to listeners that register later.
         */
        void deviceDetectedTimeout(String deviceId);
        void scanUpdated();
    }
    /**
     * Callbacks for a single connection opened through connect; the deviceId argument tells the
     * receiver which device an event concerns.
     */
    public interface ConnectionDelegate {
        void deviceDataReceived(String deviceId, byte[] data);
        void deviceConnected(String deviceId);
        void deviceConnectionFailed(String deviceId, Exception error);
        void deviceDisconnected(String deviceId);
    }

    void    beginPreconnect(String deviceId);
    boolean canPreconnect(String deviceId);
    void    cancelConnect(String deviceId);
    void    connect(String deviceId, ConnectionConfig config, ConnectionDelegate delegate);
    void    disconnect(String deviceId);
    void    endPreconnect(String deviceId);
    Boolean isBleAvailableAndOn();
    Boolean isBleAvailableAndOnAndPermissionGranted();
    Boolean isScanning();
    int     recentDevicesDetected();
    void    scan(ScanDelegate delegate);
    void    scanStop(ScanDelegate delegate);
    /**
     * Success or failure is reported only through the two Runnables, since the method returns
     * nothing.
     */
    void    sendDataToDevice(String deviceId, byte[] data, Runnable onSuccess, Runnable onFailure);

    /**
     * Every implementation shown here forwards this unchanged to the Ble it wraps.
     */
    void    unexpectedFakeDisconnect();
}
