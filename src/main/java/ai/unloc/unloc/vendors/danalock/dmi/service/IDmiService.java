/*
 * Operations of a lock service, each finishing asynchronously through its own callback interface;
 * it is implemented by the Messenger proxy and wrapped by the service-side handler, which runs
 * requests on an implementation and sends callback results back. Every callback has a log method
 * for tag and message pairs alongside its result method. Status codes are plain ints passed
 * through unchanged.
 */
package ai.unloc.unloc.vendors.danalock.dmi.service;

public interface IDmiService {
    void initialize(String localAddress, InitializeCallback callback);
    void connect(String serial, ConnectCallback callback);

    void disconnect(DisconnectCallback callback);

    void dataReceived(byte[] byteBuf, DataReceivedCallback callback);

    void login(byte[] loginToken, LoginCallback callback);

    /**
     * Boxed Boolean; the proxy unboxes it when sending, so callers must not pass null.
     */
    void operate(Boolean unlock, OperateCallback callback);

    void deviceInformation(DeviceInformationCallback callback);

    void setLockUtc(int utc, SetLockUtcCallback callback);

    void restartService();

    interface DataReceivedCallback {
        void callback();
        void log(String tag, String message);
    }

    interface InitializeCallback {
        void callback();
        /**
         * Delivers device data during initialization and may be called more than once; the
         * service-side handler's implementation always returns 0.
         */
        int dataFromDmi(int id, byte[] data);

        void log(String tag, String message);
    }

    interface ConnectCallback {
        void callback(int code);
        void log(String tag, String message);
    }

    interface DisconnectCallback {
        void callback(int code);
        void log(String tag, String message);
    }

    interface LoginCallback {
        void callback(int code);
        void log(String tag, String message);
    }

    interface OperateCallback {
        void callback(int code);
        void log(String tag, String message);
    }

    interface DeviceInformationCallback {
        /**
         * Any of the three strings may be null when the service did not supply it.
         */
        void callback(String hardwareVersion, String firmwareVersion, String productId);
        void log(String tag, String message);
    }

    interface SetLockUtcCallback {
        void callback(int code);
        void log(String tag, String message);
    }
}
