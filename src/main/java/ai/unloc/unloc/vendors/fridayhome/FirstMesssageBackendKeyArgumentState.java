/*
 * Sends the lock's first BLE reply to the backend and waits for the key data that becomes the
 * second BLE message. onStart posts a Base64 "encryptedChallenge" and an unlock flag under the
 * vendor's namespace key. onDataReceived stores the reply's "keyData" in the session.
 */
package ai.unloc.unloc.vendors.fridayhome;

import ai.unloc.unloc.statemachine.common.StateMachineVendorKeyArgumentsState;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

class FirstMesssageBackendKeyArgumentState extends StateMachineVendorKeyArgumentsState {
    private static final String TAG = "FridayhomeUsdkFirstKeyArg";
    private final DeviceSession session;
    private final boolean debugVerbose;

    FirstMesssageBackendKeyArgumentState(DeviceSession session, boolean debugVerbose) {
        super("firstMesssageBackendKeyArgumentState", false);
        this.session = session;
        this.debugVerbose = debugVerbose;
    }

    @Override
    public void onDataReceived(Map<String,Object> dataObject) {
        if (dataObject.containsKey("keyData")) {
            this.session.firstKeyDataStringFromBackend = (String) dataObject.get("keyData");
            // Stored before succeed() so that SecondMesssageBleDataState can decode it when it
            // starts.
            this.succeed();
        } else {
            this.failOperation(12200, "continueWithFirstMessageBackendReply missing keyData");
        }
    }

    @Override
    public void onStart() {
        Map vendorKeyArguments = new HashMap();
        // Requires FirstMesssageBleDataState to have filled firstMessageFromBle; flag 0 is
        // Base64.DEFAULT.
        vendorKeyArguments.put("encryptedChallenge", new String(Base64.encode(this.session.firstMessageFromBle, 0)));
        // unlock is false for every operation other than unlocking.
        if (this.getStateMachine().isOperateUnlocking()) {
            vendorKeyArguments.put("unlock", true);
        } else {
            vendorKeyArguments.put("unlock", false);
        }
        Map vendorKeyArgumentsRoot = new HashMap();
        vendorKeyArgumentsRoot.put("fridayhome", vendorKeyArguments);

        this.sendVendorKeyArguments(vendorKeyArgumentsRoot);
    }
}
