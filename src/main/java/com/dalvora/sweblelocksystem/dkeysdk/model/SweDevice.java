/*
 * Models one BLE lock device as the app sees it: its id and address, stored key, protocol version,
 * door and detector placement, RSSI thresholds, battery and sync counters, and flags that running
 * procedures set. Callers read and replace this state through getters and setters. The computed
 * methods turn detectorSide, a direction and an admin flag into lock and unlock signal-strength
 * thresholds, choose RSSI codes by protocol version and key features, and check timed windows
 * against the current clock. The first constructor builds an unassociated device with defaults,
 * the second restores an associated one, and equality compares deviceId only.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;
import com.dalvora.sweblelocksystem.dkeysdk.procedure.Procedure;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SweDevice {
    private DoorKey key;
    private String bleAddress;
    private String deviceName;
    private String localName;
    /**
     * Both constructors overwrite this value: the short one sets 0 and the long one takes it as a
     * parameter. getLockingRssiCode and getUnlockRssiCode branch on whether it is at least 26.
     */
    private int protocolVersion = 1;
    private boolean associated = false;
    private Procedure procedure = null;
    private Direction inOutStatus;
    /**
     * Selects the non-admin base threshold in getBaseRssi: MIN uses rssiThresholdInMin, MED uses
     * rssiThresholdInMed, and ALWAYS gives a fixed -115.
     */
    public  enum RssiReferenceMode{MIN, MED, ALWAYS};
    private DoorType doorType;
    private DetectorSide detectorSide = DetectorSide.DETECTOR_INSIDE;
    private EcdhKeyExchange sweEcdh;
    private LockState2 notifications;
    private int unlockTimeout;
    private ConfigParams configParams;
    private UnlockMode unlockType;
    private int lockAfterUnlock;
    /**
     * battInfo and batteryLevel start at -1 and change only through their setters.
     */
    private int battInfo = -1;
    private long battChangeDate;
    private int batteryLevel = -1;
    private boolean rssiDetectionEnabled = false;
    private int guiLockingTimeout;
    private boolean lockOnLeave = false;
    private SwVersion detectorSwVersion;
    private GatewayState gwAdvertiseState = null;
    private int unlockTime;
    private int numAdminKeysNotSynced;
    private int numMobKeysNotSynced;
    private boolean backgroundModeEnabled;
    /**
     * Kept as a raw int code that starts from KeyStatus2.UNKNOWN's code and is replaced only
     * through setAdvertiseState.
     */
    private int advertiseState = KeyStatus2.UNKNOWN.getCode();
    private HouseInfo house = new HouseInfo();
    ActivationFlags inOutSettings;

    /**
     * The short constructor sets ALWAYS as well, so a new device's non-admin base threshold is
     * -115.
     */
    private RssiReferenceMode rssiReferenceMode = RssiReferenceMode.ALWAYS;
    public RssiReferenceMode getRssiReferenceMode(){return rssiReferenceMode;}
    public EcdhKeyExchange getSweEcdh(){return sweEcdh;}

    private boolean geofencing = true;
    /**
     * Both start at -1 and change only through setLatitude and setLongitude.
     */
    private double longitude = -1;
    private double latitude = -1;

    /**
     * These are default thresholds on the same scale as rssi. computeLockRssi and
     * computeUnlockRssi read only the In values, through getBaseRssi, while the Out values are
     * returned only by their getters.
     */
    private int rssiThresholdInMin = -44;
    private int rssiThresholdOutMin = -44;
    private int rssiThresholdInMed = -47;
    private int rssiThresholdOutMed = -47;

    private boolean kickedOut = false;
    private boolean handsfreeAllowed = true;
    private boolean keyAutoLockEnabled = false;
    private boolean enabled = true;
    /**
     * Cap on noUnlockHandsfreeConnections; addNoUnlockHandsfreeConnection drops the oldest entry
     * once this many are held.
     */
    private int noUnlockConnMax = 2;
    /**
     * Ordered oldest first: new dates go to the end, and index 0 is removed when the list is full.
     */
    private List<Date> noUnlockHandsfreeConnections = new ArrayList<>();
    private boolean connected = false;

    /**
     * Each start date pairs with a timeout in milliseconds; the window checks compare the time
     * elapsed since the start with that timeout, and report false while the start is null.
     */
    private Date rssiMeasuringStart = null;
    private int rssiMeasuringTimeout;
    private Date rssiAfterKoStart = null;
    private int rssiAfterKoTimeout;
    private Date kickoutScanStart = null;
    private int kickoutScanTimeout;
    /**
     * Set by markAuthTime; while it is null, getTimeSinceLastAuth returns -1.
     */
    private Date lastAuthTime = null;
    private long deviceId;
    private KeyFeatures keyFeatures;
    /**
     * Null until setRssi stores a value.
     */
    private  Integer rssi;
    private boolean busy;

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Builds a device that is not yet associated: protocolVersion 0, status OUT, front door,
     * unlockTimeout 60, direct unlock, and an empty ConfigParams whose fields are all unset. The
     * RSSI thresholds keep their field defaults.
     */
    public SweDevice(long deviceId, String bleAddress) {
        new Date();
        new Date();
        ActivationCodeMode codeOption = ActivationCodeMode.USE_OTHER_CODE;
        this.deviceId = deviceId;
        key = new DoorKey();
        deviceName = "";

        localName = "";
        this.bleAddress = bleAddress;
        protocolVersion = 0;
        associated = false;
        inOutSettings = new ActivationFlags();
        inOutStatus = Direction.OUT;
        doorType = DoorType.FRONT_DOOR;
        sweEcdh = null;
        notifications = new LockState2();
        this.unlockTimeout =  60;
        this.configParams =  new ConfigParams();
        this.unlockType = UnlockMode.DIRECT_UNLOCK;
        this.lockAfterUnlock = 0;
        this.keyFeatures = new KeyFeatures();
        this.rssiReferenceMode = RssiReferenceMode.ALWAYS;
        ActivationCodeMode otherCodeOption = ActivationCodeMode.USE_OTHER_CODE;
    }

    /**
     * Restores an associated device from stored values and marks it associated. configParams and
     * keyFeatures start as new objects rather than coming from the parameters, and unlockType
     * stays null until setUnlockType. inOutSettings must be non-null, because getInOutStatus calls
     * it.
     */
    public SweDevice(long deviceId, DoorKey key, String bleAddress, String deviceName, ActivationFlags inOutSettings,
            Direction inOutStatus, RssiReferenceMode rssiReferenceMode, int rssiThresholdInMin, int rssiThresholdOutMin,
            int rssiThresholdInMed, int rssiThresholdOutMed, boolean keyAutoLockEnabled, DetectorSide detectorSide,
            boolean backgroundModeEnabled, int numAdminKeysNotSynced, int numMobKeysNotSynced, DoorType doorType,
            String localName, int battInfo, int lockAfterUnlock, int protocolVersion, int unlockTimeout,
            boolean rssiDetectionEnabled) {
        new Date();
        new Date();
        ActivationCodeMode codeOption = ActivationCodeMode.USE_OTHER_CODE;
        this.deviceId = deviceId;
        this.key = key;
        this.bleAddress = bleAddress;
        associated = true;
        this.deviceName = deviceName;
        this.localName = localName;
        this.inOutSettings = inOutSettings;
        this.inOutStatus = inOutStatus;
        this.backgroundModeEnabled = backgroundModeEnabled;
        this.numAdminKeysNotSynced = numAdminKeysNotSynced;
        this.numMobKeysNotSynced = numMobKeysNotSynced;
        this.doorType = doorType;
        sweEcdh = null;
        this.battInfo = battInfo;
        notifications = new LockState2();
        this.unlockTimeout = unlockTimeout;
        this.lockAfterUnlock = lockAfterUnlock;
        this.protocolVersion = protocolVersion;
        this.configParams = new ConfigParams();
        this.keyFeatures = new KeyFeatures();
        this.rssiReferenceMode = rssiReferenceMode;
        this.rssiThresholdInMin = rssiThresholdInMin;
        this.rssiThresholdInMed = rssiThresholdInMed;
        this.rssiThresholdOutMin = rssiThresholdOutMin;
        this.rssiThresholdOutMed = rssiThresholdOutMed;
        this.keyAutoLockEnabled = keyAutoLockEnabled;
        this.detectorSide = detectorSide;
        this.rssiDetectionEnabled = rssiDetectionEnabled;
        ActivationCodeMode otherCodeOption = ActivationCodeMode.USE_OTHER_CODE;
    }

    public boolean isRssiDetectionEnabled() {
        return rssiDetectionEnabled;
    }

    public boolean isKeyAutoLockEnabled() {
        return keyAutoLockEnabled;
    }

    /**
     * True only for a zero-length name, so a name made only of spaces counts as non-empty;
     * deviceName must not be null here.
     */
    public boolean isDeviceNameEmpty(){
        if(deviceName.equalsIgnoreCase("")){
            return true;
        }else{
            return false;
        }
    }

    public boolean isBackgroundModeEnabled() {
        return backgroundModeEnabled;
    }

    /**
     * A key without the handsfree feature switches background mode off; a key with it leaves the
     * current setting alone and never switches it on. keyFeatures must not be null.
     */
    public void setKeyFeatures(KeyFeatures keyFeatures) {
        this.keyFeatures = keyFeatures;
        if (!keyFeatures.isHandsfree()) {
            setBackgroundModeEnabled(false);
        }
    }

    public boolean isGeofencing() {
        return geofencing;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setGuiLockingTimeout(int a){
        this.guiLockingTimeout = a;
    }

    public int getGuiLockingTimeout(){
        return this.guiLockingTimeout;
    }

    public void setAdvertiseState(int s){
        advertiseState = s;
    }

    /**
     * True while fewer than kickoutScanTimeout ms have passed since kickoutScanStart, e.g. a scan
     * started 10000 ms ago with a 15000 ms timeout gives true, and at exactly 15000 ms it turns
     * false because the test is strict.
     */
    public boolean isKickoutScanning() {
        if (kickoutScanStart != null) {
            Date rightNow = new Date();
            return (rightNow.getTime() - kickoutScanStart.getTime()) < kickoutScanTimeout;
        } else {
            return false;
        }
    }

    /**
     * Same window test as isKickoutScanning, applied to the RSSI measuring start and its timeout.
     */
    public boolean isMeasuringRssi() {
        if (rssiMeasuringStart != null) {
            Date rightNow = new Date();
            return (rightNow.getTime() - rssiMeasuringStart.getTime()) < rssiMeasuringTimeout;
        } else {
            return false;
        }
    }
    /**
     * Same window test, applied to rssiAfterKoStart and rssiAfterKoTimeout.
     */
    public boolean isMeasuringRssiAfterKo() {
        if (rssiAfterKoStart != null) {
            Date rightNow = new Date();
            return (rightNow.getTime() - rssiAfterKoStart.getTime()) < rssiAfterKoTimeout;
        } else {
            return false;
        }
    }

    public boolean isHandsfreeAllowed(){
        return handsfreeAllowed;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares deviceId only, so two objects with different addresses or keys but the same id
        // are equal.
        SweDevice otherSweDevice = (SweDevice)obj;
        return deviceId == otherSweDevice.deviceId;
    }

    public SwVersion getDetectorSwVersion() {
        return detectorSwVersion;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getDeviceId() {
        return deviceId;
    }

    /**
     * Changing the id changes which devices equals treats as the same.
     */
    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Records the current time; getTimeSinceLastAuth measures from it.
     */
    public void markAuthTime(){
        lastAuthTime = new Date();
    }

    /**
     * Returns the live instance created in the constructor, not a copy.
     */
    public LockState2 getNotifications(){
        return notifications;
    }
    public void setAssociated(boolean associated){
        this.associated = associated;
    }
    public void setRssi(Integer rssi){
        this.rssi = rssi;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {
        this.bleAddress = bleAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void clearNoUnlockHandsfreeConnections() {
        Logger2.logDebug("SweDevice", "clearing no basicUnlock conn list!");
        this.noUnlockHandsfreeConnections.clear();
    }

    /**
     * Keeps a rolling list of at most noUnlockConnMax dates: with the cap of 2, adding c to [a, b]
     * first removes a and leaves [b, c]. Duplicate dates are kept.
     */
    public void addNoUnlockHandsfreeConnection(Date date) {
        Logger2.logDebug("SweDevice", "Adding to noUnlockHandsfreeConnections: " + date);
        Logger2.logDebug("SweDevice", "Current are: " + this.noUnlockHandsfreeConnections);
        if (this.noUnlockHandsfreeConnections.size() == this.noUnlockConnMax) {
            Logger2.logDebug("SweDevice", "List full, removing first!");
            this.noUnlockHandsfreeConnections.remove(0);
        }
        this.noUnlockHandsfreeConnections.add(date);
    }

    /**
     * Non-admin callers always get -115, whatever the side or reference mode. Admin callers start
     * from rssiThresholdInMed: with an inside detector, IN keeps it and OUT subtracts 12; with an
     * outside detector, IN subtracts 10 and OUT keeps it. For example, -47 with an inside detector
     * and OUT gives -59.
     */
    public int computeUnlockRssi(Direction status, boolean isAdmin) {
        int mode;
        if (!isAdmin) {
            mode = -115;
        } else {
            if (detectorSide == DetectorSide.DETECTOR_INSIDE) {
                if (status == Direction.IN) {
                    mode = getBaseRssi(isAdmin);
                } else {
                    mode = getBaseRssi(isAdmin) - 12;
                }
            } else {
                if (status == Direction.IN) {
                    mode = getBaseRssi(isAdmin) - 10;
                } else {
                    mode = getBaseRssi(isAdmin);
                }
            }
        }
        // Results are floored at -128, the smallest signed byte value.
        return (mode < -128) ? -128 : mode;
    }

    /**
     * The Enabled and Disabled variants call the computation with isAdmin set to true and false.
     */
    public int getInUnlockRssiEnabled() {
        return computeUnlockRssi(Direction.IN, true);
    }

    public int getInUnlockRssiDisabled() {
        return computeUnlockRssi(Direction.IN, false);
    }

    public int getOutUnlockRssiEnabled() {
        return computeUnlockRssi(Direction.OUT, true);
    }

    public int getOutUnlockRssiDisabled() {
        return computeUnlockRssi(Direction.OUT, false);
    }

    public int getLockAfterUnlock() {
        return lockAfterUnlock;
    }

    public int getUnlockTimeout() {
        return unlockTimeout;
    }

    public UnlockMode getUnlockType() {
        return unlockType;
    }

    /**
     * From protocol version 26 the code depends on the key features: 0x13 when no lock hash is
     * required and -2 when one is; below 26 it is always -2.
     */
    public int getLockingRssiCode() {
        if (protocolVersion >= 26) {
            if (keyFeatures.isLockHashRequired()) {
                return -2;
            } else {
                return 0x13;
            }
        } else {
            return -2;
        }
    }

    /**
     * Lock counterparts of the unlock wrappers; the Enabled variants pass isAdmin true.
     */
    public int getInLockRssiEnabled() {
        return computeLockRssi(Direction.IN, true);
    }

    public int getInLockRssiDisabled() {
        return computeLockRssi(Direction.IN, false);
    }

    public int getOutLockRssiEnabled() {
        return computeLockRssi(Direction.OUT, true);
    }

    public int getOutLockRssiDisabled() {
        return computeLockRssi(Direction.OUT, false);
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Admin callers always use rssiThresholdInMed. Others follow rssiReferenceMode, and a null
     * mode falls through to the final else and also gets -115.
     */
    private int getBaseRssi(boolean isAdmin) {
        if (isAdmin) {
            return rssiThresholdInMed;
        } else {
            RssiReferenceMode rssiReferenceMode = this.rssiReferenceMode;
            if (rssiReferenceMode == RssiReferenceMode.MIN) {
                return rssiThresholdInMin;
            } else if (rssiReferenceMode == RssiReferenceMode.MED) {
                return rssiThresholdInMed;
            } else if (rssiReferenceMode == RssiReferenceMode.ALWAYS) {
                return -115;
            } else {
                return -115;
            }
        }
    }

    /**
     * Unlike the unlock case, non-admin callers also go through getBaseRssi. The offsets are:
     * inside detector, IN -4 and OUT -22; outside detector, IN -18 and OUT -8. For example,
     * non-admin in ALWAYS mode, inside, OUT gives -115 - 22 = -137, floored to -128; admin with
     * -47, inside, IN gives -51.
     */
    public int computeLockRssi(Direction status, boolean isAdmin) {
        int mode;
        // Any detectorSide other than DETECTOR_INSIDE, null included, takes the outside offsets,
        // here and in computeUnlockRssi.
        if (detectorSide == DetectorSide.DETECTOR_INSIDE) {
            if (status == Direction.IN) {
                mode = getBaseRssi(isAdmin) - 4;
            } else {
                mode = getBaseRssi(isAdmin) - 22;
            }
        } else {
            if (status == Direction.IN) {
                mode = getBaseRssi(isAdmin) - 18;
            } else {
                mode = getBaseRssi(isAdmin) - 8;
            }
        }
        return (mode < -128) ? -128 : mode;
    }

    public DoorType getDoorType() {
        return doorType;
    }

    public DoorKey getKey() {
        return key;
    }

    public Integer getRssi() {
        return rssi;
    }

    public HouseInfo getHouse() {
        return house;
    }

    public ActivationFlags getInOutSettings() {
        return inOutSettings;
    }

    /**
     * Reports the stored status only while inOutSettings is enabled; otherwise it always returns
     * IN.
     */
    public Direction getInOutStatus() {
        if (inOutSettings.isEnabled()) {
            return inOutStatus;
        }
        return Direction.IN;
    }

    public int getBattInfo() {
        return battInfo;
    }

    public ConfigParams getConfigParams() {
        return configParams;
    }

    public boolean isLockOnLeave() {
        return lockOnLeave;
    }

    public DetectorSide getDetectorSide() {
        return detectorSide;
    }

    public Procedure getProcedure() {
        return procedure;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Milliseconds since markAuthTime was last called, or -1 if it was never called.
     */
    public long getTimeSinceLastAuth() {
        Date currentDate = new Date();
        if (this.lastAuthTime == null) {
            return -1;
        } else {
            return currentDate.getTime() - this.lastAuthTime.getTime();
        }
    }

    /**
     * From version 26 this gives 0x11 when a lock hash is required or for a basic unlock, and -2
     * otherwise; below 26 it is always 0x12. For example, version 30 with no hash and no basic
     * unlock gives -2.
     */
    public int getUnlockRssiCode(boolean isBasicUnlock) {
        if (protocolVersion >= 26) {
            if (keyFeatures.isLockHashRequired() || isBasicUnlock) {
                return 0x11;
            } else {
                return -2;
            }
        } else {
            return 0x12;
        }
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public KeyFeatures getKeyFeatures() {
        return this.keyFeatures;
    }

    public int getRssiThresholdInMed() {
        return rssiThresholdInMed;
    }

    public int getRssiThresholdOutMed() {
        return rssiThresholdOutMed;
    }

    public int getRssiThresholdInMin() {
        return rssiThresholdInMin;
    }

    public int getRssiThresholdOutMin() {
        return rssiThresholdOutMin;
    }

    public int getNumAdminKeysNotSynced() {
        return numAdminKeysNotSynced;
    }

    public int getNumMobKeysNotSynced() {
        return numMobKeysNotSynced;
    }

    public boolean isKickedOut() {
        return kickedOut;
    }

    /**
     * Event hooks with empty bodies; calling them changes no state here.
     */
    public void onTypedEvent(ActivationCodeMode event) {
    }

    public void onDateEvent(Date timestamp, int rssi) {
    }

    public void onKickoutEvent(boolean isAdmin) {
    }

    public void onConnectEvent(boolean isAdmin) {
    }

    public void onUnlockEvent(boolean isAdmin) {
    }

    public void onAlarmEvent(boolean isAdmin) {
    }

    public void onStatusEvent(boolean isAdmin) {
    }

    public void onScanEvent(boolean isAdmin) {
    }

    public void onDisconnectEvent(boolean isAdmin) {
    }

    public void onLockEvent(boolean isAdmin) {
    }

    public void onRssiEvent(boolean isAdmin) {
    }

    public void onSyncEvent(boolean isAdmin) {
    }

    public void setNumMobKeysNotSynced(int mobKeysNotSynced) {
        this.numMobKeysNotSynced = mobKeysNotSynced;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setKey(DoorKey key) {
        this.key = key;
    }

    public void setDoorType(DoorType doorType) {
        this.doorType = doorType;
    }

    public void setHouse(HouseInfo house) {
        this.house = house;
    }

    public void setBattChangeDate(long battChangeDate) {
        this.battChangeDate = battChangeDate;
    }

    /**
     * getInOutStatus returns this value only while inOutSettings is enabled.
     */
    public void setInOutStatus(Direction inOutStatus) {
        this.inOutStatus = inOutStatus;
    }

    /**
     * Selects the offset table used in computeLockRssi and computeUnlockRssi; null behaves as the
     * outside side.
     */
    public void setDetectorSide(DetectorSide detectorSide) {
        this.detectorSide = detectorSide;
    }

    public void setBattInfo(int battInfo) {
        this.battInfo = battInfo;
    }

    public void setSweEcdh(EcdhKeyExchange sweEcdh) {
        this.sweEcdh = sweEcdh;
    }

    public void setProcedure(Procedure procedure) {
        this.procedure = procedure;
    }

    public void setRssiDetectionEnabled(boolean rssiDetectionEnabled) {
        this.rssiDetectionEnabled = rssiDetectionEnabled;
    }

    public void setLockOnLeave(boolean lockOnLeave) {
        this.lockOnLeave = lockOnLeave;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setLockAfterUnlock(int lockAfterUnlock) {
        this.lockAfterUnlock = lockAfterUnlock;
    }

    public void setUnlockTimeout(int unlockTimeout) {
        this.unlockTimeout = unlockTimeout;
    }

    /**
     * Replaces the whole object; getConfigParams returns this same instance, so changes made
     * through it show up here.
     */
    public void setConfigParams(ConfigParams configParams) {
        this.configParams = configParams;
    }

    public void setUnlockType(UnlockMode unlockType) {
        this.unlockType = unlockType;
    }

    public void setDetectorSwVersion(SwVersion detectorSwVersion) {
        this.detectorSwVersion = detectorSwVersion;
    }

    /**
     * Versions 26 and above switch getLockingRssiCode and getUnlockRssiCode to their feature-based
     * branch.
     */
    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setGwAdvertiseState(GatewayState gwAdvertiseState) {
        this.gwAdvertiseState = gwAdvertiseState;
    }

    public int getAdvertiseState() {
        return advertiseState;
    }

    public String getLocalName() {
        return localName;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Independent of keyFeatures; setKeyFeatures does not touch this flag.
     */
    public void setHandsfreeAllowed(boolean b){
        handsfreeAllowed =b;
    }

    public void setNumAdminKeysNotSynced(int s){
        this.numAdminKeysNotSynced = s;
    }

    /**
     * setKeyFeatures also calls this with false for keys without handsfree.
     */
    public void setBackgroundModeEnabled(boolean backgroundModeEnabled) {
        this.backgroundModeEnabled = backgroundModeEnabled;
    }

    public void setKickedOut(boolean kickedOut) {
        this.kickedOut = kickedOut;
    }

    public void setGeofencing(boolean geofencing) {
        this.geofencing = geofencing;
    }

    public void setLatitude(double lat) {
        this.latitude = lat;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        // The output varies with the clock, since it calls the three window checks.
        return super.toString() + "  --- SweDevice{, geofencing: " + geofencing + ", lat: " + latitude + ", long: "
                + longitude + ", house=" + house + ", isMeasuringRssi=" + isMeasuringRssi()
                + ", isMeasuringRssiAfterKO=" + isMeasuringRssiAfterKo() + ", isKickoutScanning=" + isKickoutScanning()
                + ", getProcedure=" + getProcedure() + ", isCurrentlyConnected=" + connected + ", isCurrentlyBusy="
                + busy + ", deviceId=" + deviceId + ", keyFeatures=" + keyFeatures + ", key=" + key
                + ", bleAddress='" + bleAddress + "', associated=" + associated + ", deviceName='" + deviceName
                + "', localName='" + localName + "', protocolVersion=" + protocolVersion + ", procedure=" + procedure
                + ", inOutStatus=" + inOutStatus + ", doorType=" + doorType + ", detectorSide=" + detectorSide
                + ", sweEcdh=" + sweEcdh + ", battInfo=" + battInfo + ", battChangeDate=" + battChangeDate
                + ", notifications=" + notifications + ", unlockTimeout=" + unlockTimeout + ", guiLockingTimeout="
                + guiLockingTimeout + ", configParams=" + configParams + ", unlockType=" + unlockType
                + ", lockAfterUnlock=" + lockAfterUnlock + ", detectorSwVersion=" + detectorSwVersion
                + ", unlockTime=" + unlockTime + ", numAdminKeysNotSynced=" + numAdminKeysNotSynced
                + ", numMobKeysNotSynced=" + numMobKeysNotSynced + ", rssiReferenceMode=" + rssiReferenceMode
                + ", inOutSettings=" + inOutSettings + ", enableBackgroundMode=" + backgroundModeEnabled
                + ", gwAdvertiseState=" + gwAdvertiseState + "}";
    }

    // Accessors the procedures and controllers use.
    public void setAutoLockEnabled(boolean enabled) { keyAutoLockEnabled = enabled; }
    public int getUnlockTime() { return unlockTime; }
    /**
     * boughtKeys is declared further down; fields are visible across the whole class body.
     */
    public int getBoughtKeys() { return boughtKeys; }

    // Flags the procedures set on the device as they run.
    private boolean awayModeEnabled;
    private boolean hasDefaultMasterPin;
    private boolean usingDefaultActivationCode;
    private int boughtKeys;
    private int boughtKeysExt;
    private boolean procedureRunning;
    private boolean inOutEnabled;
    private boolean shouldSetInOut;
    private boolean shouldSetInOutAtFinish;
    private boolean stopRequested;
    private boolean cancelRequested;
    private boolean doorUnlockedAndOpen;
    private boolean lowBatteryWarning;
    private byte batteryRaw;
    private boolean initialized;
    /**
     * Starts as USE_OTHER_CODE until setUseCode replaces it.
     */
    private ActivationCodeMode useCode = ActivationCodeMode.USE_OTHER_CODE;

    public void setAwayModeEnabled(boolean awayModeEnabled) { this.awayModeEnabled = awayModeEnabled; }
    public void setHasDefaultMasterPin(boolean hasDefaultMasterPin) { this.hasDefaultMasterPin = hasDefaultMasterPin; }
    public void setUsingDefaultActivationCode(boolean usingDefaultActivationCode) { this.usingDefaultActivationCode = usingDefaultActivationCode; }
    public int getBoughtKeysExt() { return boughtKeysExt; }
    public void setProcedureRunning(boolean procedureRunning) { this.procedureRunning = procedureRunning; }
    public void setInOutEnabled(boolean inOutEnabled) { this.inOutEnabled = inOutEnabled; }
    public void setShouldSetInOut(boolean shouldSetInOut) { this.shouldSetInOut = shouldSetInOut; }
    public void setShouldSetInOutAtFinish(boolean shouldSetInOutAtFinish) { this.shouldSetInOutAtFinish = shouldSetInOutAtFinish; }
    public void setStopRequested(boolean stopRequested) { this.stopRequested = stopRequested; }
    public void setCancelRequested(boolean cancelRequested) { this.cancelRequested = cancelRequested; }
    public void setDoorUnlockedAndOpen(boolean doorUnlockedAndOpen) { this.doorUnlockedAndOpen = doorUnlockedAndOpen; }
    public void setLowBatteryWarning(boolean lowBatteryWarning) { this.lowBatteryWarning = lowBatteryWarning; }
    public void setBatteryRaw(byte batteryRaw) { this.batteryRaw = batteryRaw; }
    public void setInitialized(boolean initialized) { this.initialized = initialized; }
    public void setUseCode(ActivationCodeMode useCode) { this.useCode = useCode; }
}
