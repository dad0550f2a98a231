/*
 * Applies a configuration to an activated device in builder style: the caller optionally adds one
 * success and one failure listener, then calls execute. execute turns the view device and
 * configuration into domain objects through the DeviceStoreImpl singleton, wraps any set listeners
 * as ActivationBuilder callbacks and runs the builder. Listeners have to be added before execute,
 * because a callback is only created for a listener present at that moment.
 */
package com.dalvora.sweblelocksystem.dkeysdk.sdk.viewmodel;

import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivatedDevice2;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ActivationBuilder;
import com.dalvora.sweblelocksystem.dkeysdk.association.model.ErrorInfo;
import com.dalvora.sweblelocksystem.dkeysdk.storage.DeviceStoreImpl;

public class ActivatedDeviceConfigurer {
    private ActivatedDevice mActivatedDevice;
    private ActivatedDeviceConfiguration mActivatedDeviceConfiguration;
    private OnFailureListener mOnFailureListener;
    private OnSuccessListener mOnSuccessListener;

    public ActivatedDeviceConfigurer(ActivatedDeviceConfiguration activatedDeviceConfiguration, ActivatedDevice activatedDevice) {
        this.mActivatedDeviceConfiguration = activatedDeviceConfiguration;
        this.mActivatedDevice = activatedDevice;
    }

    /**
     * Replaces any earlier failure listener; only one is kept, and the configurer itself is
     * returned for chaining.
     */
    public ActivatedDeviceConfigurer addFailureListener(OnFailureListener onFailureListener) {
        this.mOnFailureListener = onFailureListener;
        return this;
    }

    public ActivatedDeviceConfigurer addSuccessListener(OnSuccessListener onSuccessListener) {
        this.mOnSuccessListener = onSuccessListener;
        return this;
    }

    public void execute() {
        ActivatedDevice2 activatedDevice = DeviceStoreImpl.getInstance().findDomainActivated(this.mActivatedDevice);
        // The view configuration is converted by the store into the domain type that
        // ActivationBuilder takes.
        ErrorInfo configuration = DeviceStoreImpl.getInstance().toDomainConfiguration(this.mActivatedDeviceConfiguration);

        ActivationBuilder.ActivationSuccessCallback successCallback = null;
        // With no success listener set, null is handed to the builder as the success callback.
        if (this.mOnSuccessListener != null) {
            successCallback = new ActivationBuilder.ActivationSuccessCallback() {

                @Override
                public void onSuccess() {
                    // Reads the field when the callback fires, so a listener replaced after
                    // execute but before completion is the one called.
                    mOnSuccessListener.onSuccess();
                }
            };
        }
        ActivationBuilder.ActivationFailureCallback failureCallback = null;
        // With no failure listener set, null is handed to the builder as the failure callback.
        if (this.mOnFailureListener != null) {
            failureCallback = new ActivationBuilder.ActivationFailureCallback() {

                @Override
                public void onFailure() {
                    mOnFailureListener.onFailure();
                }
            };
        }
        ActivationBuilder activationBuilder = new ActivationBuilder(configuration, activatedDevice);
        activationBuilder.withFailureCallback(failureCallback);
        activationBuilder.withSuccessCallback(successCallback);
        // The builder is configured first, so both callbacks are in place before execution starts.
        activationBuilder.execute();
    }

    public interface OnFailureListener {
        void onFailure();
    }

    public interface OnSuccessListener {
        void onSuccess();
    }
}
