/*
 * Immutable set of three detection and connection switches that Usdk.sendConfig passes to the
 * vendor adapter as given.
 */
package ai.unloc.unloc.usdk;

public class UsdkConfig {
    public final boolean alwaysDetectDevices;
    public final boolean disableDetectionWhileOperatingLock;
    public final boolean preconnectEnabled;

    public UsdkConfig(boolean alwaysDetectDevices, boolean disableDetectionWhileOperatingLock, boolean preconnectEnabled) {
        this.alwaysDetectDevices = alwaysDetectDevices;
        this.disableDetectionWhileOperatingLock = disableDetectionWhileOperatingLock;
        this.preconnectEnabled = preconnectEnabled;
    }
}
