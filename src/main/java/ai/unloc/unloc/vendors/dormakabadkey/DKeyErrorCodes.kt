/*
 * Gives each DKey failure a numeric code, grouped by phase: 1001x for activating, 1002x for token,
 * 1003x for session key and 1004x for operating.
 */
package ai.unloc.unloc.vendors.dormakabadkey

/**
 * ActivateDeviceDKeyState passes errorCode to failOperation along with a matching message string.
 */
enum class DKeyErrorCodes(val errorCode: Int) {
    ActivatingFailedToActivateDevice(10013),
    ActivatingFailedTimeout(10014),
    ActivatingFailedInvalidData(10015),
    GetTokenFailedInvalidData(10020),
    GetTokenFailedTimeout(10021),
    GetTokenFailedInvalidToken(10022),
    GetSessionKeyFailedInvalidData(10030),
    OperatingFailedTimeout(10040),
    OperatingFailedStopped(10041),
    OperatingFailedBatteryToLow(10042),
    OperatingFailed(10043),
    OperatingFailedDeviceNotActivated(10044),
    OperatingFailedInvalidData(10045)
}
