/*
 * Holds one key holder's record: index, holder name and id, secret key, IV string, state, type,
 * feature flags and an optional software version. Each constructor fills a different subset, so
 * which fields may be null depends on how the object was built.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public class DoorKey
{
    private int keyIndex=0;

    private String keyHolderName;
    private long keyHolderId;
    private LockKey secretKey;

    private String keyIv;
    private KeyStatus keyState;
    private KeyType keyType;

    private KeyFeatures keyFeatures;

    /**
     * Every constructor here sets this to true and locallyDeleted to false; only toString reads
     * either of them.
     */
    private boolean hasServerPin = true;

    private boolean locallyDeleted = false;

    private SwVersion swVersion = null;

    public KeyFeatures getKeyFeatures() {
        return keyFeatures;
    }

    public void setDeviceLabel(String deviceLabel){
    }

    public void setKeyHolderName(String keyHolderName) {
        this.keyHolderName = keyHolderName;
    }

    public String getKeyHolderName(){
        return keyHolderName;
    }

    public KeyStatus getKeyState() {
        return keyState;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public LockKey getSecretKey() {
        return secretKey;
    }

    public String getKeyIv() {
        return keyIv;
    }

    /**
     * Leaves keyFeatures null, unlike the id-based constructors, and is the only one that sets
     * keyType to NORMAL_KEY and state to KEY_NOT_BOUGHT.
     */
    public DoorKey()
    {
        keyIndex = 0;
        keyHolderId = 0xFFFFFFFEL;
        // The name is "Device " followed by the id in decimal, so an id of 42 gives "Device 42".
        keyHolderName = "Device "+keyHolderId;
        secretKey = new LockKey();
        keyState = KeyStatus.KEY_NOT_BOUGHT;
        keyType = KeyType.NORMAL_KEY;

        hasServerPin =true;

        locallyDeleted = false;

    }

    @Override
    public String toString()
    {
        return "SweKey{" +
                "keyIndex=" + keyIndex +
                ", keyHolderName='" + keyHolderName + '\'' +
                ", keyHolderId=" + keyHolderId +
                ", secretKey=" + secretKey +
                ", secreyKeyIv='" + keyIv + '\'' +
                ", keyState=" + keyState +
                ", keyType=" + keyType +
                ", keyFeatures=" + keyFeatures +
                ", hasServerPin=" + hasServerPin +
                ", locallyDeleted=" + locallyDeleted +
                ", swVersion=" + swVersion +
                '}';
    }

    public void setKeyFeatures(KeyFeatures keyFeatures) {
        this.keyFeatures = keyFeatures;
    }

    public long getKeyHolderId() {
        return keyHolderId;
    }

    public void setKeyIv(String keyIv) {
        this.keyIv = keyIv;
    }

    public void setSecretKey(LockKey secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * Starts an enabled key with empty features, a null secret key and a null key type; the two
     * constructors below differ only in how secretKey is set.
     */
    public DoorKey(long keyHolderId)
    {
        keyIndex = 0;
        keyHolderName = "Device "+keyHolderId;
        this.keyHolderId = keyHolderId;
        secretKey = null;
        keyState = KeyStatus.KEY_ENABLED;
        keyType = null;
        keyFeatures = new KeyFeatures();

        hasServerPin =true;

        locallyDeleted = false;
    }

    public DoorKey(long keyHolderId, LockKey secretKey)
    {
        keyIndex = 0;
        keyHolderName = "Device "+keyHolderId;
        this.keyHolderId = keyHolderId;
        this.secretKey = secretKey;
        keyState = KeyStatus.KEY_ENABLED;
        keyType = null;
        keyFeatures = new KeyFeatures();

        hasServerPin =true;

        locallyDeleted = false;
    }

    /**
     * Builds the secret key from the given hex string through LockKey, while the holder name,
     * state and features follow the same defaults as the id-only constructor.
     */
    public DoorKey(long keyHolderId, String serverPublicKeyHex)
    {
        keyIndex = 0;
        keyHolderName = "Device "+keyHolderId;
        this.keyHolderId = keyHolderId;
        secretKey = new LockKey(serverPublicKeyHex);
        keyState = KeyStatus.KEY_ENABLED;
        keyType = null;
        keyFeatures = new KeyFeatures();

        hasServerPin =true;

        locallyDeleted = false;
    }

    /**
     * Takes index, name, state, type and features from the caller exactly as given, so a null
     * keyFeatures stays null; the secret key always starts null.
     */
    public DoorKey(int keyIndex, String keyHolderName, long keyHolderId, KeyStatus keyState, KeyType keyType, KeyFeatures keyFeatures)
    {
        this.keyIndex = keyIndex;
        this.keyHolderName = keyHolderName;
        this.keyHolderId = keyHolderId;
        secretKey = null;
        this.keyState = keyState;
        this.keyType = keyType;
        this.keyFeatures = keyFeatures;

        hasServerPin =true;

        locallyDeleted = false;
    }

    /**
     * Same as the six-argument constructor plus swVersion, which every other constructor leaves
     * null.
     */
    public DoorKey(int keyIndex, String keyHolderName, long keyHolderId, KeyStatus keyState, KeyType keyType, KeyFeatures keyFeatures, SwVersion swVersion)
    {
        this.keyIndex = keyIndex;
        this.keyHolderName = keyHolderName;
        this.keyHolderId = keyHolderId;
        secretKey = null;
        this.keyState = keyState;
        this.keyType = keyType;
        this.keyFeatures = keyFeatures;

        hasServerPin =true;

        locallyDeleted = false;

        this.swVersion = swVersion;
    }

    /**
     * Returns the key holder id, so two keys with the same holder id share this value.
     */
    public long getId() {
        return getKeyHolderId();
    }
}
