package com.zallevo.mobile.model;

/**
 * An error as the server describes it in JSON (errorCode, errorMessage, verboseErrorMessage,
 * errorDetails), or as the SDK builds it.
 */
public class TkErrorDescriptor {

    private String errorCode;
    private String errorMessage;
    private String verboseErrorMessage;
    private Object errorDetails;

    public TkErrorDescriptor(String errorCode, String errorMessage, String verboseErrorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.verboseErrorMessage = verboseErrorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getErrorDetails() {
        return errorDetails;
    }

    @Override
    public String toString() {
        return errorCode + (errorMessage != null ? ": " + errorMessage : "")
                + (verboseErrorMessage != null ? " (" + verboseErrorMessage + ")" : "");
    }
}
