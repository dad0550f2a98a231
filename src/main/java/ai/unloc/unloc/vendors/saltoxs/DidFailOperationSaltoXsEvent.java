/*
 * Carries a numeric error code and message, which the detect and operate states pass to
 * failOperation unchanged.
 */
package ai.unloc.unloc.vendors.saltoxs;

import ai.unloc.unloc.statemachine.StateMachineEvent;

class DidFailOperationSaltoXsEvent implements StateMachineEvent {
    
    final int errorCode;
    final String message;

    DidFailOperationSaltoXsEvent(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
