// Stand-in for Salto's Justin mobile SDK (served by no registry): the SDK's checked exception, with
// the error code the caller maps through JustinErrorMessages.
package com.saltosystems.justinmobile.sdk.exceptions;

public class JustinException extends Exception {
    private final int errorCode;

    public JustinException(int errorCode) {
        super(JustinErrorMessages.MapJustinException(errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
