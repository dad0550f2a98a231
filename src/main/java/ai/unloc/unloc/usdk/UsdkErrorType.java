package ai.unloc.unloc.usdk;

/**
 * Failure categories reported to callers. The keyData values concern fetched key data, and the
 * rest cover Bluetooth, preload, detection and operation. Timeouts have their own entries.
 */
public enum UsdkErrorType {
    keyDataExplicitVendorIssue,
    keyDataExplicitNetworkIssue, // expired token?
    keyDataKeyNotActive, // debt-collection, parking
    keyDataKeyWillNeverWork,
    keyDataUnknownIssue,
    bluetoothUnavailable, // no bluetooth?
    preloadFailed, // preload failed
    detectionFailed, // not in range
    detectionTimeout, // didn't detect a lock
    bluetoothConnectionFailed, // didn't connect to ble
    bluetoothConnectionFailedTimeout, // didn't connect to ble
    bluetoothCommunicationFailed, // didn't see something
    bluetoothCommunicationFailedTimeout, // didn't see something
    operationFailed, // didn't work for some reason
    operationFailedTimeout, // didn't work for some reason
    operationAlreadyInThatState, // don't bother
    unknownVendor, // bug?
    unexpectedException,
    unknown
}
