// Stand-in for Salto's Justin mobile SDK (served by no registry): groups the result byte a lock
// answers with. In this stand-in 0 is accepted, 1 rejected, 2 failure, anything else unknown.
package com.saltosystems.justinmobile.sdk.common;

public class OpResult {
    public enum Group { ACCEPTED, FAILURE, REJECTED, UNKNOWN_RESULT }

    public static Group getGroup(int opResult) {
        switch (opResult) {
            case 0: return Group.ACCEPTED;
            case 1: return Group.REJECTED;
            case 2: return Group.FAILURE;
            default: return Group.UNKNOWN_RESULT;
        }
    }
}
