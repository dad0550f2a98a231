/*
 * Immutable event that gives the state machine the vendor key data map together with a success
 * flag and a UsdkErrorType for the failure case.
 */
package ai.unloc.unloc.statemachine.events;

import ai.unloc.unloc.statemachine.StateMachineEvent;
import ai.unloc.unloc.usdk.UsdkErrorType;

import java.util.Map;

public class StateMachineVendorKeyArgumentsEvent implements StateMachineEvent {
    public final boolean success;
    public final Map<String, Object> vendorKeyData;
    public final UsdkErrorType error;

    public StateMachineVendorKeyArgumentsEvent(boolean success, Map<String, Object> vendorKeyData, UsdkErrorType error) {
        this.success = success;
        this.vendorKeyData = vendorKeyData;
        this.error = error;
    }
}
