/*
 * Fifth step: sends the lock's reply from the fourth step to the backend as hex under
 * "easyaccess", and stores the returned lockOperationCBCBlock for the sixth step, which sends it
 * to the lock.
 */
package ai.unloc.unloc.vendors.easyaccess;

import ai.unloc.unloc.statemachine.common.StateMachineVendorKeyArgumentsState;

import java.util.HashMap;
import java.util.Map;

class FifthMesssageBackendKeyArgumentState extends StateMachineVendorKeyArgumentsState {
    private static final String TAG = "EasyAccessUsdkFifth";

    private final DeviceSession session;
    private final boolean debugVerbose;

    FifthMesssageBackendKeyArgumentState(DeviceSession session, boolean debugVerbose) {
        super("fifthMesssageBackendKeyArgumentState", false);
        this.session = session;
        this.debugVerbose = debugVerbose;
    }

    @Override
    public void onDataReceived(Map<String, Object> data) {
        if (data.containsKey("lockOperationCBCBlock")) {
            // The hex string is stored as received; the sixth step decodes it with hexToBytes.
            // Without the key the step fails with 13500.
            session.fifthLockOperationCBCBlockStringFromBackend = (String) data.get("lockOperationCBCBlock");
            succeed();
        } else {
            failOperation(13500, "fifthMesssageBackendKeyArgumentState missing lockOperationCBCBlock");
        }
    }

    @Override
    public void onStart() {
        Map<String, Object> vendorData = new HashMap<>();
        // Reads the payload stored by the fourth step, so this state must run after it.
        vendorData.put("randForLockOperationResponseCBCBlock", EasyAccessStateMachineUsdkVendorAdapter.bytesToHex(session.forthRandForLockOperationResponseCBCBlockBytesFromLock));

        Map<String, Object> args = new HashMap<>();
        args.put("easyaccess", vendorData);

        sendVendorKeyArguments(args);
    }
}
