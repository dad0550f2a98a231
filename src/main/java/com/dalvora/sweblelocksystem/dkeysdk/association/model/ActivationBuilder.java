/*
 * Collects error info, an activated device and optional success and failure callbacks in a fluent
 * chain, then execute hands all of them to DetectorRenamer's updateDetectorName. Callbacks that
 * were never set are passed as null.
 */
package com.dalvora.sweblelocksystem.dkeysdk.association.model;

import com.dalvora.sweblelocksystem.dkeysdk.association.controller.DetectorRenamer;

public class ActivationBuilder {
    private ErrorInfo info;
    private ActivatedDevice2 activatedDevice;
    private ActivationSuccessCallback successCallback;
    private ActivationFailureCallback failureCallback;

    /**
     *
     * @param info
     * @param activatedDevice
     */
    public ActivationBuilder(ErrorInfo info, ActivatedDevice2 activatedDevice) {
        this.info = info;
        this.activatedDevice = activatedDevice;
    }

    /**
     *
     * @param successCallback
     * @return this builder
     */
    public ActivationBuilder withSuccessCallback(ActivationSuccessCallback successCallback) {
        // Returns the same builder so that calls can be chained before execute.
        this.successCallback = successCallback;
        return this;
    }

    /**
     *
     * @param failureCallback
     * @return this builder
     */
    public ActivationBuilder withFailureCallback(ActivationFailureCallback failureCallback) {
        this.failureCallback = failureCallback;
        return this;
    }

    public void execute() {
        // Nothing is sent before this call; each call starts a new renamer request with the values
        // that are current at that moment.
        DetectorRenamer.getInstance().updateDetectorName(activatedDevice, info, successCallback, failureCallback);
    }

    public interface ActivationSuccessCallback {
        void onSuccess();
    }

    public interface ActivationFailureCallback {
        void onFailure();
    }
}
