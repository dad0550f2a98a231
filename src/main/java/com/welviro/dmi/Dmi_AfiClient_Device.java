/*
 * Device-level commands: disconnect, DFU mode, the extension module's network state, device
 * information and identify. Each is exposed as a Promise from Dmi_jdeferred. Every command except
 * disconnect also has a continuation form, which forwards to Dmi.requireInstance() and returns
 * that method's int.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiDeviceInformation;
import com.welviro.dmi.models.DmiStatus;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Device extends Dmi_AfiClient {
    public static Promise<DmiStatus, DmiException, Void> disconnect() {
        return Dmi_jdeferred.disconnectDevice();
    }

    public static Promise<DmiStatus, DmiException, Void> enableDfuMode() {
        return Dmi_jdeferred.activateDfuMode();
    }
    /**
     * The continuation form has its own name instead of overloading enableDfuMode. It forwards to
     * activateDfuMode.
     */
    public static int enableDfuModeWithContinuation(Dmi.BasicContinuation dstContinuation) {
        return Dmi.requireInstance().activateDfuMode(dstContinuation);
    }

    public static Promise<DmiStatus, DmiException, Void> extensionModuleInitiateSetNetworkState(int networkState) {
        return Dmi_jdeferred.setNetworkState(networkState);
    }
    /**
     * Sets the network state of the extension module.
     *
     * @param networkState
     * @param dstContinuation
     */
    public static int extensionModuleInitiateSetNetworkState(int networkState, Dmi.BasicContinuation dstContinuation) {
        // networkState is passed through unchanged; no range check happens at this level.
        return Dmi.requireInstance().setExtensionNetworkState(networkState, dstContinuation);
    }

    public static Promise<DmiDeviceInformation, DmiException, Void> getDeviceInformation() {
        return Dmi_jdeferred.getDeviceInformation();
    }
    /**
     * Requests the device information.
     *
     * @param dstContinuation
     */
    public static int getDeviceInformation(Dmi.BasicDeviceInformationContinuation dstContinuation) {
        // Takes a BasicDeviceInformationContinuation rather than the BasicContinuation used by the
        // other continuation forms in this class.
        return Dmi.requireInstance().getDeviceInformation(dstContinuation);
    }

    public static Promise<DmiStatus, DmiException, Void> identify() {
        return Dmi_jdeferred.identifyDevice();
    }
    public static int identify(Dmi.BasicContinuation dstContinuation) {
        return Dmi.requireInstance().identifyDevice(dstContinuation);
    }
}
