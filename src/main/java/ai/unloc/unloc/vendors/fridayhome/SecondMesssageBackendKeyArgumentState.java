/*
 * Sends the lock's answer to the backend and turns the backend's status into success or a specific
 * failure. onStart posts the session's secondMessageFromBle as Base64 under
 * "encryptedLockOperationResponse". onDataReceived reads "lockOperationStatus" from the reply.
 * Only "Success" runs the success callback and succeeds. Every other status fails with a code in
 * the 12300 range, which sends the run to retryMainActionsState and may repeat the whole
 * handshake.
 */
package ai.unloc.unloc.vendors.fridayhome;

import ai.unloc.unloc.statemachine.common.StateMachineVendorKeyArgumentsState;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

class SecondMesssageBackendKeyArgumentState extends StateMachineVendorKeyArgumentsState {
    private static final String TAG = "FridayhomeUsdkSecondKey";

    private final DeviceSession session;
    /**
     * Supplied by createStateMachine and run only on a reported Success.
     */
    private final Runnable onSuccessCallback;
    private final boolean debugVerbose;

    SecondMesssageBackendKeyArgumentState(DeviceSession session, Runnable onSuccessCallback, boolean debugVerbose) {
        super("secondMesssageBackendKeyArgumentState", true);
        this.session = session;
        this.onSuccessCallback = onSuccessCallback;
        this.debugVerbose = debugVerbose;
    }

    @Override
    public void onDataReceived(Map<String,Object> dataObject) {

        // A reply without this key fails with 12300, which differs from every status-specific
        // code.
        if (dataObject.containsKey("lockOperationStatus")) {
            String lockOperationStatus = (String) dataObject.get("lockOperationStatus");
            if (this.debugVerbose) {
                String message = "continueWithSecondMessageBackendReply -> got state " + lockOperationStatus;
            }

            switch (lockOperationStatus) {
                case "Success":
                    // The callback runs before succeed(), so it precedes the move to
                    // bleDisconnectState.
                    this.onSuccessCallback.run();
                    this.succeed();
                    break;
                // Each named status has its own code, running from 12301 (InvalidSignature) to
                // 12316 (NotCalibrated) in the order listed, so the code alone identifies the
                // status.
                case "InvalidSignature":
                    this.failOperation(12301, "continueWithSecondMessageBackendReply status InvalidSignature");
                    break;
                case "ExceedsPrivileges":
                    this.failOperation(12302, "continueWithSecondMessageBackendReply status ExceedsPrivileges");
                    break;
                case "InvalidState":
                    this.failOperation(12303, "continueWithSecondMessageBackendReply status InvalidState");
                    break;
                case "MessageExpired":
                    this.failOperation(12304, "continueWithSecondMessageBackendReply status MessageExpired");
                    break;
                case "FragmentError":
                    this.failOperation(12305, "continueWithSecondMessageBackendReply status FragmentError");
                    break;
                case "EnvelopeError":
                    this.failOperation(12306, "continueWithSecondMessageBackendReply status EnvelopeError");
                    break;
                case "InvalidParameter":
                    this.failOperation(12307, "continueWithSecondMessageBackendReply status InvalidParameter");
                    break;
                case "InvalidSequenceNumber":
                    this.failOperation(12308, "continueWithSecondMessageBackendReply status InvalidSequenceNumber");
                    break;
                case "InternalFailure":
                    this.failOperation(12309, "continueWithSecondMessageBackendReply status InternalFailure");
                    break;
                case "ChallengeNumberIncorrect":
                    this.failOperation(12310, "continueWithSecondMessageBackendReply status ChallengeNumberIncorrect");
                    break;
                case "MessageRequiresChallengeResponseAndProtocolVersion2":
                    this.failOperation(12311, "continueWithSecondMessageBackendReply status MessageRequiresChallengeResponseAndProtocolVersion2");
                    break;
                case "MessageNotSupportedInProtocolVersion2AndRequiresVersion1":
                    this.failOperation(12312, "continueWithSecondMessageBackendReply status MessageNotSupportedInProtocolVersion2AndRequiresVersion1");
                    break;
                case "TooManyKeyIDsForThisConnection":
                    this.failOperation(12313, "continueWithSecondMessageBackendReply status TooManyKeyIDsForThisConnection");
                    break;
                case "BatteryLow":
                    this.failOperation(12314, "continueWithSecondMessageBackendReply status BatteryLow");
                    break;
                case "UnsafeOperation":
                    this.failOperation(12315, "continueWithSecondMessageBackendReply status UnsafeOperation");
                    break;
                case "NotCalibrated":
                    this.failOperation(12316, "continueWithSecondMessageBackendReply status NotCalibrated");
                    break;
                // "Unknown" and any unlisted string share 12399; the received text is appended so
                // an unrecognised value stays visible in the message.
                case "Unknown":
                default:
                    this.failOperation(12399, "continueWithSecondMessageBackendReply status unknown " + lockOperationStatus);
                    break;

            }
        } else {
            this.failOperation(12300, "continueWithSecondMessageBackendReply missing lockOperationStatus");
        }

    }

    @Override
    public void onStart() {
        Map vendorKeyArguments = new HashMap();
        // Must follow SecondMesssageBleDataState, which fills secondMessageFromBle; flag 0 is
        // Base64.DEFAULT.
        vendorKeyArguments.put("encryptedLockOperationResponse", new String(Base64.encode(this.session.secondMessageFromBle, 0)));
        Map vendorKeyArgumentsRoot = new HashMap();
        vendorKeyArgumentsRoot.put("fridayhome", vendorKeyArguments);

        this.sendVendorKeyArguments(vendorKeyArgumentsRoot);
    }
}
