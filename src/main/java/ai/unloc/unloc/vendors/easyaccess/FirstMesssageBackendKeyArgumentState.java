/*
 * First step: asks the backend, under "easyaccess", for an authentication block and stores the
 * returned hex string in the DeviceSession for the second step to send to the lock.
 */
package ai.unloc.unloc.vendors.easyaccess;

import ai.unloc.unloc.statemachine.common.StateMachineVendorKeyArgumentsState;

import java.util.HashMap;
import java.util.Map;

class FirstMesssageBackendKeyArgumentState extends StateMachineVendorKeyArgumentsState {
    private static final String TAG = "EasyAccessUsdkFirst";

    private final DeviceSession session;
    private final boolean debugVerbose;

    public FirstMesssageBackendKeyArgumentState(DeviceSession session, boolean debugVerbose) {
        super("firstMesssageBackendKeyArgumentState", false);
        this.session = session;
        this.debugVerbose = debugVerbose;
    }

    @Override
    public void onDataReceived(Map<String, Object> data) {
        if (data.containsKey("authenticateCBCBlock")) {
            // The hex string is kept as received and decoded only in the second step; a reply
            // without authenticateCBCBlock fails with 13100.
            session.firstAuthenticateCBCBlockStringFromBackend = (String) data.get("authenticateCBCBlock");
            succeed();
        } else {
            failOperation(13100, "authenticateCBCBlock missing keyData");
        }

    }

    @Override
    public void onStart() {
        Map<String, Object> vendorData = new HashMap<>();
        // The request carries only the authenticate flag, since no lock data exists yet at this
        // point.
        vendorData.put("authenticate", true);

        Map<String, Object> args = new HashMap<>();
        args.put("easyaccess", vendorData);

        sendVendorKeyArguments(args);
    }

}
