/*
 * Third step: sends the lock's authentication reply from the second step to the backend as hex
 * under "easyaccess", and stores the returned lockOperationRandCBCBlock for the fourth step to
 * send to the lock.
 */
package ai.unloc.unloc.vendors.easyaccess;

import ai.unloc.unloc.statemachine.common.StateMachineVendorKeyArgumentsState;

import java.util.HashMap;
import java.util.Map;

class ThirdMesssageBackendKeyArgumentState extends StateMachineVendorKeyArgumentsState {
    private static final String TAG = "EasyAccessUsdkThird";

    private final DeviceSession session;
    private final boolean debugVerbose;

    ThirdMesssageBackendKeyArgumentState(DeviceSession session, boolean debugVerbose) {
        super("thirdMesssageBackendKeyArgumentState", false);
        this.session = session;
        this.debugVerbose = debugVerbose;
    }

    @Override
    public void onDataReceived(Map<String, Object> data) {
        if (data.containsKey("lockOperationRandCBCBlock")) {
            // The hex string is stored as received and decoded in the fourth step; a reply without
            // the key fails with 13300.
            session.thirdLockOperationRandCBCBlockStringFromBackend = (String) data.get("lockOperationRandCBCBlock");
            succeed();
        } else {
            failOperation(13300, "thirdMesssageBackendKeyArgumentState missing lockOperationRandCBCBlock");
        }
    }

    @Override
    public void onStart() {
        Map<String, Object> vendorData = new HashMap<>();
        // Reads the payload stored by the second step, so this state must run after it; the hex is
        // uppercase.
        vendorData.put("authResponseCBCBlock", EasyAccessStateMachineUsdkVendorAdapter.bytesToHex(session.secondAuthResponseCBCBlockBytesFromLock));

        Map<String, Object> args = new HashMap<>();
        args.put("easyaccess", vendorData);

        sendVendorKeyArguments(args);
    }
}
