/*
 * Holds a snapshot of lock status fields, each starting at an unset marker: -1 for the numbers,
 * UNKNOWN for most enums and null for the door handle. The list constructor fills fields from a
 * notification of (type, value) byte pairs, and merge folds such a parsed snapshot into another
 * instance, copying only set fields. merge also broadcasts update actions through the
 * EventBroadcaster singleton, one per field for live updates or a single INITIAL_NOTIFICATIONS_SET
 * when overwriteAll is true.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

import com.dalvora.sweblelocksystem.dkeysdk.database.EventBroadcaster;
import com.dalvora.sweblelocksystem.dkeysdk.database.Logger2;

import java.util.List;

public class LockState2 {

    /**
     * -1 marks the level as not reported; merge copies any other value, so a raw reading of 0xFF,
     * which is also -1 as a byte, is never copied.
     */
    private byte batteryLevel = -1;
    private DoorPosition doorPosition = DoorPosition.UNKNOWN;
    private LockStatus unlockStatus = LockStatus.UNKNOWN;
    /**
     * Stays null unless a type-2 pair was parsed, because it is derived from the unlock status
     * byte; merge skips null as well as UNKNOWN.
     */
    private HandleState doorHandle;
    private LockState3 unlockMode = LockState3.UNKNOWN;
    private FeatureState awayMode = FeatureState.UNKNOWN;
    private AutoLockState shellProtection = AutoLockState.UNKNOWN;
    /**
     * -1 means not reported; it is filled from one signed byte, so values run from -128 to 127 and
     * 0xFF reads as -1, which merge skips.
     */
    private int shbDelayedTimeout = -1;


    /**
     * Every field keeps its unset marker, so merging this instance into another copies nothing,
     * though an overwriteAll merge still sends INITIAL_NOTIFICATIONS_SET.
     */
    public LockState2() {
    }

    public byte getBatteryLevel() {
        return batteryLevel;
    }

    public HandleState getDoorHandle() {
        return doorHandle;
    }

    public DoorPosition getDoorPosition() {
        return doorPosition;
    }

    public int getShbDelayedTimeout() {
        return shbDelayedTimeout;
    }

    public AutoLockState getShellProtection() {
        return shellProtection;
    }

    public LockState3 getUnlockMode() {
        return unlockMode;
    }

    public LockStatus getUnlockStatus() {
        return unlockStatus;
    }


    @Override
    public String toString() {
        return "Notifications{" +
                "battery=" + batteryLevel +
                ", doorPosition=" + doorPosition +
                ", unlockStatus=" + unlockStatus +
                ", unlockMode=" + unlockMode +
                ", awayMode=" + awayMode +
                ", shellProtectionStatus=" + shellProtection +
                '}';
    }

    // The notification is a sequence of (type, value) byte pairs
    public LockState2(List<Byte> notification) {
        // Each pass reads two bytes, so an odd-length list makes the second get throw
        // IndexOutOfBoundsException. Example: [0, 25, 1, 2] sets battery to 25 and passes 2 to
        // DoorPosition.fromCode; a repeated type keeps the last value.
        for (int i = 0; i < notification.size(); )
        {
            byte type = notification.get(i++);
            // Despite its name, len holds the pair's value byte; every pair has exactly one value
            // byte.
            byte len = notification.get(i++);
            switch (type) {
                // The raw byte is kept as is; LockUtils2.batteryPercent turns it into a
                // percentage, for example 26 gives 75.
                case 0:
                    //battery level notification
                    batteryLevel = len;
                    Logger2.logDebug("TEST789", "battery: " + batteryLevel);
                    break;
                case 1:
                    doorPosition = DoorPosition.fromCode(len);
                    break;
                // One byte feeds two fields: the unlock status, and the handle state taken from
                // the security flag of that same byte.
                case 2:
                    unlockStatus = LockStatus.fromCode(len);
                    if (LockStatus.isSecurityFlagSet(len)) {
                        doorHandle = HandleState.HANDLE_UP_DOWN;
                    } else {
                        doorHandle = HandleState.HANDLE_IDLE;
                    }
                    break;
                case 3:
                    unlockMode = LockState3.fromCode(len);
                    break;
                case 4:
                    // FeatureState.fromCode maps unlisted bytes to UNKNOWN, which merge ignores,
                    // so such a pair leaves the target's away mode unchanged.
                    awayMode = FeatureState.fromCode(len);
                    break;
                case 5:
                    shellProtection = AutoLockState.fromCode(len);
                    break;
                case 6:
                    shbDelayedTimeout = len;
                    break;
                // Unknown types are skipped, but their value byte has already been consumed, so
                // later pairs stay aligned.
                default:
                    break;
            }
        }
    }

    /**
     * Copies each set field of in and leaves the others. With overwriteAll false, unlock status
     * and door handle send their action only when the value differs, while door position, unlock
     * mode, away mode, shell protection and SHB timeout send theirs on every copy. With
     * overwriteAll true, no per-field action is sent, and INITIAL_NOTIFICATIONS_SET follows at the
     * end even if nothing was copied.
     */
    public void merge(LockState2 in, boolean overwriteAll) {
        // Battery is copied in both modes but never sends an action.
        if (in.getBatteryLevel() != -1) {
            batteryLevel = in.batteryLevel;
        }

        if (in.getDoorPosition() != DoorPosition.UNKNOWN) {
            doorPosition = in.getDoorPosition();

            // Sent even when the new position equals the old one, unlike the change check used for
            // unlock status.
            if (!overwriteAll) {
                EventBroadcaster eventBroadcaster = EventBroadcaster.getInstance();
                eventBroadcaster.sendAction("com.dalvora.sweblelocksystem.centrallib.action.DOOR_POS_UPDATED");
            }
        }

        if (in.getUnlockStatus() != LockStatus.UNKNOWN) {

            if (overwriteAll) {
                unlockStatus = in.getUnlockStatus();

            } else {
                // Compared first, so merging the same status twice broadcasts only once.
                if (unlockStatus != in.getUnlockStatus()) {
                    unlockStatus = in.getUnlockStatus();

                    EventBroadcaster eventBroadcaster = EventBroadcaster.getInstance();
                    eventBroadcaster.sendAction("com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_STATUS_UPDATED");
                }
            }
        }

        if (in.getDoorHandle() != null && in.getDoorHandle() != HandleState.UNKNOWN) {

            if (overwriteAll) {
                doorHandle = in.getDoorHandle();
            } else {
                if (doorHandle != in.getDoorHandle()) {
                    doorHandle = in.getDoorHandle();

                    EventBroadcaster eventBroadcaster = EventBroadcaster.getInstance();
                    eventBroadcaster.sendAction("com.dalvora.sweblelocksystem.centrallib.action.DOOR_HANDLE_STATE_UPDATED");
                }
            }
        }

        if (in.getUnlockMode() != LockState3.UNKNOWN) {
            unlockMode = in.getUnlockMode();

            if (!overwriteAll) {
                EventBroadcaster eventBroadcaster = EventBroadcaster.getInstance();
                eventBroadcaster.sendAction("com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_MODE_UPDATED");
            }
        }

        if (in.getAwayMode() != FeatureState.UNKNOWN) {
            awayMode = in.getAwayMode();

            if (!overwriteAll) {
                EventBroadcaster eventBroadcaster = EventBroadcaster.getInstance();
                eventBroadcaster.sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_AWAY_MODE_UPDATED");
            }
        }

        if (in.getShellProtection() != AutoLockState.UNKNOWN) {
            shellProtection = in.getShellProtection();

            if (!overwriteAll) {
                EventBroadcaster eventBroadcaster = EventBroadcaster.getInstance();
                eventBroadcaster.sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_SHELL_PROTECTION_STATUS_UPDATED");
            }
        }

        if (in.getShbDelayedTimeout() != -1) {
            shbDelayedTimeout = in.getShbDelayedTimeout();

            if (!overwriteAll) {
                EventBroadcaster eventBroadcaster = EventBroadcaster.getInstance();
                eventBroadcaster.sendAction("com.dalvora.sweblelocksystem.centrallib.action.ACTION_SHB_DELAYED_TIMEOUT_UPDATED");
            }
        }


        // Sent after all fields are copied, so listeners of this action find the complete initial
        // state.
        if (overwriteAll) {
            EventBroadcaster eventBroadcaster = EventBroadcaster.getInstance();
            eventBroadcaster.sendAction("com.dalvora.sweblelocksystem.centrallib.action.INITIAL_NOTIFICATIONS_SET");
        }
    }


    /**
     * Always broadcasts, even for an unchanged status, unlike the change check in merge.
     */
    public void setUnlockStatus(LockStatus status) {
        unlockStatus = status;

        EventBroadcaster eventBroadcaster = EventBroadcaster.getInstance();
        eventBroadcaster.sendAction("com.dalvora.sweblelocksystem.centrallib.action.UNLOCK_STATUS_UPDATED");
    }

    public FeatureState getAwayMode() {
        return awayMode;
    }

    /**
     * Sends no update action, unlike an away-mode change that goes through merge.
     */
    public void setAwayMode(FeatureState awayMode) {
        this.awayMode = awayMode;

    }



    /**
     * UNKNOWN and every status other than UNLOCKED count as not unlocked.
     */
    public boolean isUnlocked() {
        return unlockStatus == LockStatus.UNLOCKED;
    }
}
