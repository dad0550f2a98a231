// Stand-in for Salto's Justin mobile SDK (served by no registry): what the lock answered to an
// opening, its result byte and its audit trail (hex of the bytes after it, null when none).
package com.saltosystems.justinmobile.sdk.model;

public class Result {
    private final int opResult;
    private final String auditTrailEvents;

    public Result(int opResult, String auditTrailEvents) {
        this.opResult = opResult;
        this.auditTrailEvents = auditTrailEvents;
    }

    public int getOpResult() {
        return opResult;
    }

    public String getAuditTrailEvents() {
        return auditTrailEvents;
    }

    @Override
    public String toString() {
        return "Result(" + opResult + ", " + auditTrailEvents + ")";
    }
}
