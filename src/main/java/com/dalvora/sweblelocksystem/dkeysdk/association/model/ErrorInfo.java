/*
 * Holds an error code and a message. The code is 0 and the message is null until they are set.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.model;

public class ErrorInfo {

    private int code;
    private String message;
    public ErrorInfo() {
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
