/*
 * MLProduct stands for one lock device: it holds the device id, the key and profile parsed from an
 * access profile, the expected and reported firmware versions, and session settings, and turns
 * each public request into a command. Simple commands are queued on the ProductManager that each
 * constructor creates, either directly or through the constructor it chains to. Memory-map
 * commands are built around this product and started with read(this) or write(this). An unlock
 * first marks the mechanism pending in the LockStateManager, optionally reads the unlock timeout,
 * queues the unlock, disconnects on success, and only then marks it unlocked. Lock-state changes
 * reach the delegate through onChanged.
 */
package com.evvelix.mlbluetoothsdk;

import android.util.Base64;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.Interfaces.IMLProductDelegate;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.commands.ClearAllSecondaryPasscodes;
import com.evvelix.mlbluetoothsdk.commands.ClearSecondaryPasscode;
import com.evvelix.mlbluetoothsdk.commands.Disconnect;
import com.evvelix.mlbluetoothsdk.commands.KeepAlive;
import com.evvelix.mlbluetoothsdk.commands.ReadBatteryLevel;
import com.evvelix.mlbluetoothsdk.commands.ReadPrimaryLockState;
import com.evvelix.mlbluetoothsdk.commands.ReadSecondaryLockState;
import com.evvelix.mlbluetoothsdk.commands.UnlockPrimaryLock;
import com.evvelix.mlbluetoothsdk.commands.UnlockSecondaryLock;
import com.evvelix.mlbluetoothsdk.commands.memory.FirmwareCounter;
import com.evvelix.mlbluetoothsdk.commands.memory.FirmwareUpdateCommand;
import com.evvelix.mlbluetoothsdk.commands.memory.PrimaryPasscode;
import com.evvelix.mlbluetoothsdk.commands.memory.PrimaryPasscodeCounter;
import com.evvelix.mlbluetoothsdk.commands.memory.PublicConfigurationCounter;
import com.evvelix.mlbluetoothsdk.commands.memory.SecondaryPasscode;
import com.evvelix.mlbluetoothsdk.commands.memory.SecondaryPasscodeCounter;
import com.evvelix.mlbluetoothsdk.commands.memory.UnlockTimeout;
import com.evvelix.mlbluetoothsdk.commands.memory.WriteAuthenticatedCommand;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLBroadcastState;
import com.evvelix.mlbluetoothsdk.enums.MLDisconnectType;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.enums.MLState;
import com.evvelix.mlbluetoothsdk.errors.MLCommandNotAllowedError;
import com.evvelix.mlbluetoothsdk.errors.MLSDKNotInitializedException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.lockstate.LockState;
import com.evvelix.mlbluetoothsdk.lockstate.LockStateManager;
import com.evvelix.mlbluetoothsdk.lockstate.MechanismOptions;
import com.evvelix.mlbluetoothsdk.models.MLBatteryLevelModel;
import com.evvelix.mlbluetoothsdk.models.MemoryMap;
import com.evvelix.mlbluetoothsdk.producttools.MLProductBase;
import com.evvelix.mlbluetoothsdk.producttools.ProductManager;
import com.evvelix.mlbluetoothsdk.utility.LittleEndian;

import java.util.Objects;

public class MLProduct extends MLProductBase implements LockStateInterface {

    private static final String TAG = "MLProduct";

    public boolean autoDisconnect = true;
    public int connectionPriority = 1;
    public final String deviceId;
    public Integer firmwareVersion;
    @Deprecated
    public MLBroadcastState reachability;
    @Deprecated
    @Override
    public Boolean hasManager() {
        return true;
    }

    /**
     * Only adds the callback to the manager's pending RSSI list; no command is queued here, so the
     * callback fires whenever the manager services that list.
     */
    public void readRssi(final MLCommandCallback<Integer> completion) {
        getManager().rssiPendingCallbackList.add(completion);
    }

    //Variables
    public IMLProductDelegate delegate;

    /**
     * Both arrays are Base64-decoded by setAccessProfile and are reset to null together when the
     * profile is missing or has no separator.
     */
    public byte[] key;
    public byte[] profile;

    /**
     * Raw value; the getter clamps it to at least 4 seconds.
     */
    private int keepAliveIntervalSeconds = 30;

    public MLRegion region = MLRegion.NorthAmerica;
    private MLDisconnectType sessionEndDisconnectType = MLDisconnectType.None;

    @Deprecated
    public boolean inFirmwareUpdate;
    @Nullable
    public Integer expectedFirmwareVersion;
    public boolean isConnected;
    public boolean inBootLoaderMode;
    public MemoryMap memoryMap;

    public BaseCommand currentCommand;
    @Deprecated
    public MLProduct(String deviceId, String accessProfile, int fwVersion) {
        // Field initializers, including auditTrailIndex = null, run right after super() and before
        // the rest of this body, so an index set by setAccessProfile below is not overwritten.
        super();
        this.manager = new ProductManager(this);
        this.deviceId = deviceId;
        this.expectedFirmwareVersion = fwVersion;
        this.setAccessProfile(accessProfile);
        this.lockState = new LockStateManager(this);
    }

    @Deprecated
    public MLProduct(String deviceId, String accessProfile, int fwVersion, String region) {
        this(deviceId, accessProfile, fwVersion);
        this.region = MLRegion.fromString(region);
        this.lockState = new LockStateManager(this);
    }

    /**
     * Leaves key, profile and expectedFirmwareVersion null, so hasKey() and firmwareValid() return
     * false until setAccessProfile or setExpectedFirmwareVersion is called.
     */
    public MLProduct(String deviceId, IMLProductDelegate delegate) {
        super();
        this.manager = new ProductManager(this);
        this.delegate = delegate;
        this.deviceId = deviceId;
        this.lockState = new LockStateManager(this);
    }

    public MLProduct(String deviceId, String accessProfile, int fwVersion, IMLProductDelegate delegate) {
        super();
        this.manager = new ProductManager(this);
        this.deviceId = deviceId;
        this.expectedFirmwareVersion = fwVersion;
        this.setAccessProfile(accessProfile);
        this.delegate = delegate;
        this.lockState = new LockStateManager(this);
    }

    public MLProduct(String deviceId, String accessProfile, int fwVersion, String region, IMLProductDelegate delegate) {
        this(deviceId, accessProfile, fwVersion, delegate);
        this.region = MLRegion.fromString(region);
    }

    //Methods
    public final void setAccessProfile(String accessProfile) {
        // A null or empty profile clears the credentials; auditTrailIndex keeps whatever value it
        // had.
        if (accessProfile == null || accessProfile.isEmpty()) {
            this.key = null;
            this.profile = null;
            return;
        }

        // The pipe is escaped because split takes a regex; "k|p|i" yields three tokens: key,
        // profile and audit trail index.
        String[] tokens = accessProfile.split("\\|");

        // A profile with no pipe, such as "abc", gives one token and clears both arrays, as the
        // empty case does.
        if (tokens.length < 2) {
            this.key = null;
            this.profile = null;
            return;
        }

        this.key = Base64.decode(tokens[0], Base64.DEFAULT);
        this.profile = Base64.decode(tokens[1], Base64.DEFAULT);

        // Only a third token is used; it is decoded and read as a little-endian int, and any
        // tokens after it are ignored.
        if (tokens.length > 2) {
            this.auditTrailIndex = LittleEndian.getInt(Base64.decode(tokens[2], Base64.DEFAULT));
        }
    }

    public final void setAccessProfile(String accessProfile, int fwVersion) {
        // The version is stored before parsing, so it is set even when the profile turns out to be
        // invalid.
        this.expectedFirmwareVersion = fwVersion;
        setAccessProfile(accessProfile);
    }

    public void setExpectedFirmwareVersion(@Nullable Integer fwVersion) {
        expectedFirmwareVersion = fwVersion;
    }

    public final boolean firmwareValid(){
        // Both values must be known; expected 12 with reported 12 gives true, while either one
        // null gives false.
        if (expectedFirmwareVersion == null || firmwareVersion == null){
            return false;
        }
        return Objects.equals(expectedFirmwareVersion, firmwareVersion);
    };

    /**
     * Sets the keep alive interval in seconds.
     * NOTE: getKeepAliveIntervalSeconds() never returns less than 4 seconds.
     * @param seconds keep-alive interval in seconds
     */
    public void setKeepAliveIntervalSeconds(final int seconds) {
        this.keepAliveIntervalSeconds = seconds;
    }

    public int getKeepAliveIntervalSeconds() {
        // For example, a stored 2 reads as 4 and a stored 30 reads as 30.
        return Math.max(this.keepAliveIntervalSeconds,4);
    }

    public void setSessionEndDisconnectType(final MLDisconnectType disconnectType) {
        this.sessionEndDisconnectType = disconnectType;
    }

    public MLDisconnectType getSessionEndDisconnectType() {
        return sessionEndDisconnectType;
    }

    public void setAutoDisconnect(boolean shouldAutoDisconnect) {
        this.autoDisconnect = shouldAutoDisconnect;
    }

    /**
     * Routes keep-alive results to onKeepAliveResult, which has an empty body, so these results
     * are dropped.
     */
    public MLCommandCallback<String> keepAliveCallback = (result, error) -> onKeepAliveResult(result, error);

    private static void onKeepAliveResult(final String result, final Exception error) {

    }
    public void keepAlive(final MLCommandCallback<String> completion) {
        getManager().queueCommand(new KeepAlive(completion));
    }

    public void readBatteryLevel(MLCommandCallback<MLBatteryLevelModel> completion) {
        getManager().queueCommand(new ReadBatteryLevel(completion));
    }

    public void readPrimaryLockState(MLCommandCallback<MLState> completion) {
        getManager().queueCommand(new ReadPrimaryLockState(completion));
    }

    public void readSecondaryLockState(MLCommandCallback<MLState> completion) {
        getManager().queueCommand(new ReadSecondaryLockState(completion));
    }

    public void readUnlockTimeout(MLCommandCallback<Integer> completion) {
        // Memory-map commands take the product both as a constructor argument and as the target of
        // read/write, and deliver their result to the completion.
        new UnlockTimeout(this, completion).read(this);
    }

    public void writeUnlockTimeout(int seconds, MLCommandCallback<Integer> completion) {
        new UnlockTimeout(seconds, this, completion).write(this);
    }

    public void readSecondaryPasscode(int index,MLCommandCallback<String[]> completion) {
        // The passcode array is null for a read; the index picks the secondary passcode slot.
        new SecondaryPasscode(index,null,this, completion).read(this);
    }

    public void writeSecondaryPasscode(int index,String[] passcodes,MLCommandCallback<String[]> completion) {
        new SecondaryPasscode(index, passcodes,this,completion).write(this);
    }

    public void clearSecondaryPasscode(short index, MLCommandCallback<String> completion) {
        getManager().queueCommand(new ClearSecondaryPasscode(index, completion));
    }

    public void clearAllSecondaryPasscodes(MLCommandCallback<String> completion) {
        getManager().queueCommand(new ClearAllSecondaryPasscodes(completion));
    }

    public void readPrimaryPasscode(MLCommandCallback<String[]> completion) {
        // As with the secondary passcode, null passcodes mean a read and a non-null array is
        // written.
        new PrimaryPasscode(null,this, completion).read(this);
    }

    public void writePrimaryPasscode(String[] passcodes,MLCommandCallback<String[]> completion) {
        new PrimaryPasscode(passcodes,this,completion).write(this);
    }

    public void readFirmwareCounter(MLCommandCallback<Integer> completion) {
        new FirmwareCounter(this, completion).read(this);
    }

    public void readPrimaryPasscodeCounter(MLCommandCallback<Integer> completion) {
        new PrimaryPasscodeCounter(this, completion).read(this);
    }

    public void readSecondaryPasscodeCounter(MLCommandCallback<Integer> completion) {
        new SecondaryPasscodeCounter(this, completion).read(this);
    }

    public void readPublicConfigurationCounter(MLCommandCallback<Integer> completion) {
        new PublicConfigurationCounter(this, completion).read(this);
    }

    public void updateFirmwareCommand(String fileName, MLCommandCallback<String> completion) {
        // The named file and this product go to FirmwareUpdateCommand, which is started with
        // write.
        new FirmwareUpdateCommand(fileName,this, completion).write(this);
    }

    public void writeAuthenticatedCommand(String command,MLCommandCallback<String> completion) {
        new WriteAuthenticatedCommand(command,this,completion).write(this);
    }

    public void updateFirmware(int version) throws MLSDKNotInitializedException, MLCommandNotAllowedError {
        // License validity is checked before command permission, so an invalid license throws
        // MLSDKNotInitializedException even when firmware update would be allowed.
        if (!LicenseManager.getInstance().isValid) {
            throw new MLSDKNotInitializedException();
        }
        if (!LicenseManager.isCommandAllowed(CommandType.FWUpdate)) {
            throw new MLCommandNotAllowedError();
        }
        // The manager runs the update only after both checks pass.
        getManager().doFirmwareUpdate(version);
    }

    @Deprecated
    public void unlockPrimaryLock(int delay, MLCommandCallback<String> completion) {
        getManager().queueCommand(new UnlockPrimaryLock(delay, completion));
    }

    @Deprecated
    public void unlockSecondaryLock(int delay, MLCommandCallback<String> completion) {
        getManager().queueCommand(new UnlockSecondaryLock(delay, completion));
    }
    public void unlock(MechanismOptions option, MLCommandCallback<String> completion) {
        // The mechanism is marked pending before the timeout read, so observers see the pending
        // state while the read is in flight.
        this.lockState.transitionPendingUnlocked(option);
        // The read result is passed on without checking its error; see unlockWithTimeout.
        readUnlockTimeout((seconds, error) -> unlockWithTimeout(option, completion, seconds, error));
    }
    /// <summary>
    /// This method will take an integer seconds
    /// and unlock using it as the timeout interval.
    /// On success the device is disconnected; on failure the pending unlock is cancelled.
    /// </summary>
    public void unlock(MechanismOptions option, int seconds, MLCommandCallback<String> completion) {
        this.lockState.transitionPendingUnlocked(option);
        // Success and failure of the unlock command both go to afterUnlockAttempt, which decides
        // whether to disconnect or cancel.
        MLCommandCallback unlockCallback = (MLCommandCallback<String>) (s, e) -> afterUnlockAttempt(option, completion, seconds, s, e);
        // Primary picks UnlockPrimaryLock; any other option falls through to UnlockSecondaryLock.
        BaseCommand command = option == MechanismOptions.Primary ? new UnlockPrimaryLock(seconds, unlockCallback)
                : new UnlockSecondaryLock(seconds, unlockCallback);
        getManager().queueCommand(command);
    }

    private void unlockWithTimeout(MechanismOptions option, final MLCommandCallback<String> completion, Integer seconds, Exception error) {
        // A failed or empty timeout read gives a null seconds value, so the unlock still goes
        // ahead with timeout 0.
        int timeout = seconds != null ? seconds : 0;
        unlock(option, timeout, completion);
    }

    private void completeUnlock(MechanismOptions option, int timeout, MLCommandCallback  completion, String s, Exception e) {
        // The disconnect's result and error are not examined; once the disconnect callback fires,
        // the lock is marked unlocked for the given timeout.
        this.lockState.transitionUnlocked(option, timeout);
        // The caller always receives the literal "Success" here, whatever the disconnect returned.
        completion.result("Success", null);

    }

    private void afterUnlockAttempt(MechanismOptions option, MLCommandCallback completion, int timeout, String s, Exception e) {
        // On failure the pending mark is undone and the error goes to the caller, so the
        // completion is called only once on each path.
        if (e != null) {
            this.lockState.transitionCancelPendingUnlock(option);
            completion.result(null, e);
        } else {
            // After a successful unlock the session is ended with MLDisconnectType.None, and the
            // unlocked state is recorded only after that disconnect answers.
            disconnect(MLDisconnectType.None, (result, error) -> completeUnlock(option, timeout, completion, result, error));
        }
    }

    public void disconnect(MLDisconnectType disconnectType, MLCommandCallback<String> completion) {
        // Like the other simple commands, it is queued and runs in order after commands already
        // waiting.
        getManager().queueCommand(new Disconnect(disconnectType, completion));
    }


    public MechanismOptions[] mechanismOptions() {
        // Before a memory map is present, no mechanism is offered and an empty array comes back.
        if (this.memoryMap == null) {
            return new MechanismOptions[0];
        }
        // Secondary is offered only when the map lists the UnlockSecondaryLock command; Primary is
        // always first.
        if (!this.memoryMap.hasCommand(CommandType.UnlockSecondaryLock)) {
            return new MechanismOptions[]{MechanismOptions.Primary};
        } else {
            return new MechanismOptions[]{MechanismOptions.Primary, MechanismOptions.Secondary};
        }
    }

    public void unlock(final int timeout, final MLCommandCallback<String> completion) {
        // Shorthand for a primary unlock that skips reading the timeout from the device.
        unlock(MechanismOptions.Primary, timeout, completion);
    }

    public final boolean hasKey() {
        // A profile whose key token decodes to zero bytes also counts as having no key.
        return key != null && key.length > 0;
    }

    public final boolean isUpdatingFirmware() {
        // Reports false when no manager is present instead of failing.
        if (manager == null) {
            return false;
        }
        return manager.inFirmwareUpdate;
    }

    /**
     * Set only from the third token of an access profile; it stays null otherwise.
     */
    public Integer auditTrailIndex = null;
    // MARK: - LockState Impl
    public LockStateManager lockState;

    public LockState state() {
        // The current state comes from the LockStateManager, which calls onChanged when it moves.
        return this.lockState.value();
    }

    @CallSuper
    @Override
    public void onChanged(@NonNull LockState lockState) {
        // @CallSuper means an override must call this method, or the delegate stops receiving
        // lock-state changes; with no delegate the change is ignored.
        if (delegate != null ) delegate.onLockStateChange(this, lockState);
    }
}
