/*
 * Connects the Salto JustinBle SDK to a state machine for one open attempt. scanAndOpen checks the
 * mobileKeyHex entry, builds a MobileKey and starts opening. The SDK callbacks turn peripheral
 * discovery, results and errors into events pushed onto the machine set by setStateMachine. The
 * detect event leaves the machine attached, while each fail, succeed or timeout event detaches it,
 * so later callbacks push nothing more.
 */
package ai.unloc.unloc.vendors.saltoxs;

import ai.unloc.unloc.statemachine.StateMachine;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.saltosystems.justinmobile.sdk.ble.JustinBle;
import com.saltosystems.justinmobile.sdk.common.OpResult;
import com.saltosystems.justinmobile.sdk.exceptions.JustinErrorMessages;
import com.saltosystems.justinmobile.sdk.exceptions.JustinException;
import com.saltosystems.justinmobile.sdk.model.MobileKey;
import com.saltosystems.justinmobile.sdk.model.Result;

import java.util.Map;

class DeviceSession {

    private static final String TAG = "SaltoXsDeviceSession";

    private final Context androidContext;
    /**
     * Target for pushed events; while it is null, every did* helper does nothing.
     */
    private StateMachine deviceStateMachine;


    DeviceSession(Context androidContext) {
        this.androidContext = androidContext;
    }

    /**
     * Leaves the machine attached, so the later result can still reach the next state.
     */
    private void didDetectDevice() {
        if (deviceStateMachine != null) 
            deviceStateMachine.pushEvent(new DidDetectDeviceSaltoXsEvent());
    }

    /**
     * Pushes the failure and then detaches the machine, so a second end-of-operation callback
     * pushes nothing.
     */
    private void didFailOperation(int code, String failReason) {
        if (deviceStateMachine != null) {
            deviceStateMachine.pushEvent(new DidFailOperationSaltoXsEvent(code, failReason));
            deviceStateMachine = null;
        }
    }

    private void didSucceedOperation() {
        if (deviceStateMachine != null) {
            deviceStateMachine.pushEvent(new DidSucceedOperationSaltoXsEvent());
            deviceStateMachine = null;
        }   
    }

    private void didTimeoutOperation() {
        if (deviceStateMachine != null) {
            deviceStateMachine.pushEvent(new DidTimeoutOperationSaltoXsEvent());
            deviceStateMachine = null;
        }   
    }

    public void scanAndOpen(Map<String,Object> keyData) {

        // A missing key and an empty value are reported with separate codes, 6911 and 6912,
        // through the same failure path.
        if (!keyData.containsKey("mobileKeyHex")) {
            didFailOperation(6911, "Missing mobileKeyHex paramtere!");
            return;
        }

        final String mobileKeyHex = keyData.get("mobileKeyHex").toString();
        if (mobileKeyHex.isEmpty()) {
            didFailOperation(6912, "mobileKeyHex paramtere is empty string!");
            return;
        }

        try {
            // Errors from building the key or starting the SDK are caught below: a JustinException
            // gives 6206 and any other exception gives 6207.
            MobileKey myKey = new MobileKey(mobileKeyHex);
            String msg = "-mobileKeyHex: '"+mobileKeyHex+"'\n";
            msg += "-myKey.isValid: "+myKey.isValid()+"\n";
            msg += "-myKey.getKeyTags: "+myKey.getKeyTags()+"\n";
            msg += "-myKey.getTagSet: "+myKey.getTagSet()+"\n";

            JustinBle justinBle = JustinBle.getInstance(androidContext);
            // Start opening the door
            justinBle.startOpening(myKey, new IJustinBleResultAndDiscoverCallbacks() {


                @Override
                public void onPeripheralFound() {
                    didDetectDevice();
                }

                @Override
                public void onSuccess(Result opResult) {
                    String events = opResult.getAuditTrailEvents();
                    // When events is null or no machine is attached, the literal text "null"
                    // replaces it in the failure messages below.
                    if (events != null && deviceStateMachine != null) {
                        deviceStateMachine.sendMetaVendorForwardData(events);
                    } else {
                        events = "null";
                    }
                    // Only the ACCEPTED group succeeds; each other group fails with its own code,
                    // for example REJECTED gives 6203 with the message "result:REJECTED " followed
                    // by the events text.
                    OpResult.Group opGroup = OpResult.getGroup(opResult.getOpResult());
                    switch (opGroup) {
                        case ACCEPTED:
                            didSucceedOperation();
                            break;
                        case FAILURE: {
                            String msg = "scanAndOpen:onSuccess:FAILURE " + events;
                            didFailOperation(6202, "result:FAILURE " + events);
                            break;
                        }
                        case REJECTED: {
                            String msg = "scanAndOpen:onSuccess:REJECTED " + events;
                            String msg1 = "-opResult.getOpResult() = "+opResult.getOpResult();
                            String msg2 = "-opResult.getAuditTrailEvents() = "+opResult.getAuditTrailEvents();
                            String msg3 = "-opResult.toString() = "+opResult.toString();
                            didFailOperation(6203, "result:REJECTED "+ events);
                            break;
                        }
                        case UNKNOWN_RESULT: {
                            String msg = "scanAndOpen:onSuccess:UNKNOWN_RESULT " + events;
                            didFailOperation(6204, "result:UNKNOWN_RESULT " + events);
                            break;
                        }
                        default: {
                            String msg = "scanAndOpen:onSuccess:DEFAULT? WHAT? "+opGroup+" "+events;
                            didFailOperation(6299, "result:UNKNOWN_RESULT_DEFAULT "+opGroup+" " + events);
                            break;
                        }
                    }
                }

                @Override
                public void onFailure(JustinException exception) {

                    // A timeout is recognised by the exception's text, not by its error code, and
                    // is sent as the timeout event instead of a failure.
                    if (exception.toString().contains("Timeout has been reached")) {
                        didTimeoutOperation();
                    } else {
                        if (exception != null) {
                            try {
                                int code = exception.getErrorCode();
                                String message = JustinErrorMessages.MapJustinException(code);
                                // SDK error codes are offset by 6000, so an SDK code of 15 is
                                // reported as 6015, with the exception text and the mapped message
                                // joined by " / ".
                                didFailOperation(code + 6000, exception.toString() + " / " +message);
                            } catch (Exception e) {
                                // If reading the code or mapping the message throws, the fixed
                                // code 6499 is used.
                                didFailOperation(6499, "WHAT?");
                            }                        
                        } else {
                            didFailOperation(6205, exception.toString());
                        }
                    }
                }

            });

        } catch (JustinException e) {
            didFailOperation(6206, e.toString());
        } catch (Exception e) {
            didFailOperation(6207, e.toString());
        }
    }

    /**
     * Must run before scanAndOpen; replacing the machine sends all later callbacks to the new one.
     */
    public void setStateMachine(StateMachine sm) {
        deviceStateMachine = sm;
    }
}
