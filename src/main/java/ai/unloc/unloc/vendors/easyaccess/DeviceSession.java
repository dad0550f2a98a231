/*
 * Holds the backend hex blocks and lock reply payloads that the six message states pass to each
 * other during one run.
 */
package ai.unloc.unloc.vendors.easyaccess;

class DeviceSession {

    public String firstAuthenticateCBCBlockStringFromBackend;
    public String thirdLockOperationRandCBCBlockStringFromBackend;
    public String fifthLockOperationCBCBlockStringFromBackend;

    public byte[] secondAuthResponseCBCBlockBytesFromLock;
    public byte[] forthRandForLockOperationResponseCBCBlockBytesFromLock;

}
