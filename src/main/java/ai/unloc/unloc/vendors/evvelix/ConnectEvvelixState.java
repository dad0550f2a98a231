/*
 * Connects a DeviceSession to the lock described by the state machine's vendor key data, and
 * finishes when that session reports the outcome. onStart reads deviceIdentifier, accessProfile
 * and firmwareVersion, attaches the session to the state machine, registers it with the delegate
 * under the device id and passes it the connection parameters. DeviceSession then pushes events
 * back, which onEvent maps to success or to numbered failures. Each event, cancel, timeout and
 * start exception unregisters the device id from the delegate; cancel, timeout and start
 * exceptions also clear the session.
 */
package ai.unloc.unloc.vendors.evvelix;

import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.statemachine.StateMachineState;
import ai.unloc.unloc.usdk.UsdkErrorType;

import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;

import java.util.Map;

class ConnectEvvelixState extends StateMachineState {
    private static final String TAG = "ConnectEvvelixState";

    private final ConnectEvvelixStateDelegate delegate;
    /**
     * Null until onStart reads it, so a cancel or timeout before then, or after missing key data,
     * passes null to the delegate.
     */
    private String evvelixDeviceId;
    private final DeviceSession deviceSession;
    private final MLBluetoothSDK sdk;

    public ConnectEvvelixState(ConnectEvvelixStateDelegate delegate, DeviceSession deviceSession, MLBluetoothSDK sdk) {
        super(TAG, "ConnectEvvelixState");
        this.delegate = delegate;
        this.deviceSession = deviceSession;
        this.sdk = sdk;
    }

    @Override
    public void onCancel() {
        delegate.removeConnectingDeviceSession(evvelixDeviceId);
        deviceSession.clear();
        cancel();
    }

    @Override
    public void onEvent(StateMachineEvent event) {
        if (event instanceof DidConnectDeviceEvvelixEvent) {
            delegate.removeConnectingDeviceSession(evvelixDeviceId);
            succeed();

        } else if (event instanceof DidFailToConnectEvvelixEvent) {
            delegate.removeConnectingDeviceSession(evvelixDeviceId);
            failOperation(7101, "DidFailToConnectEvvelixEvent");

        } else if (event instanceof BluetoothFailedEvvelixEvent) {
            delegate.removeConnectingDeviceSession(evvelixDeviceId);
            failOperation(7102, "BluetoothFailedEvvelixEvent");

        } else if (event instanceof DidCompleteOperationEvvelixEvent) {
            delegate.removeConnectingDeviceSession(evvelixDeviceId);
            failOperation(7103, "BluetoothFailedEvvelixEvent");

        } else {
            delegate.removeConnectingDeviceSession(evvelixDeviceId);
            unexpectedEvent(event);
        }
    }

    @Override
    public void onStart() {

        // Armed first, so a session that never reports back ends in onTimeout after 20 seconds
        // (20*1000 ms).
        scheduleTimeout(20*1000);
        Map data =   getStateMachine().getVendorKeyData();
        if (data==null) {
            failOperation(7910,"No KeyData");
            return;
        }
        // Each value is taken through toString, so non-string values are accepted; a missing key
        // leaves null and fails with 7911 below.
        evvelixDeviceId = data.get("deviceIdentifier") == null ? null : data.get("deviceIdentifier").toString();
        String accessPrtofile = data.get("accessProfile") == null ? null : data.get("accessProfile").toString();
        String firmware = data.get("firmwareVersion") == null ? null : data.get("firmwareVersion").toString();
        if (evvelixDeviceId == null || accessPrtofile ==null  || firmware == null || sdk==null) {
            failOperation(7911,"Missing parameters");
            return ;
        }
        // A non-numeric firmwareVersion, e.g. "abc", makes Integer.parseInt inside connect throw,
        // which lands in the catch with code 7912.
        try {
            // Attaching the state machine first lets the session's callbacks push events to it,
            // and registering under the device id lets the delegate find this session for that
            // device.
            deviceSession.setStateMachine(getStateMachine());
            delegate.setConnectingDeviceSession(deviceSession, evvelixDeviceId);
            // relock time in seconds
            deviceSession.connect(evvelixDeviceId, accessPrtofile, firmware, "5");
        } catch (Exception e) {
            e.printStackTrace();
            String error =  "onStart : error " + e.toString();

            // The exception may come after setConnectingDeviceSession has run, so the registration
            // and session state are undone before failing.
            delegate.removeConnectingDeviceSession(evvelixDeviceId);
            deviceSession.clear();
            failOperation(7912,e.toString());
        }
    }

    @Override
    public void onTimeout() {
        delegate.removeConnectingDeviceSession(evvelixDeviceId);
        deviceSession.clear();
        fail(7913,UsdkErrorType.operationFailedTimeout,"timeout");
    }
}
