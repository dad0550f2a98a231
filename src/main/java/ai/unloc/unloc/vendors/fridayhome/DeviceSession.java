package ai.unloc.unloc.vendors.fridayhome;

/**
 * Per-run data shared by the connect and message states, filled in handshake order.
 */
class DeviceSession {
    public byte[] firstMessageFromBle;
    public String firstKeyDataStringFromBackend;
    public BleMessageBytesReceiver bleMessageBytesReceiver;
    public byte[] secondMessageFromBle;
}
