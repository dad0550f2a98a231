/*
 * Holds the decoded fields of one lock audit-trail record as a serializable bean, which the entry
 * classes below extend and fill from their parse methods. Every field is public and boxed, so any
 * field an entry kind does not decode stays null. The getters and setters pass values straight
 * through with no validation. Which fields get set depends on the subclass: a wireless unlock
 * fills dateTime, userId and sometimes unlockTime, while a time-written entry fills dateTime,
 * userId and newTime.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import androidx.annotation.Nullable;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.MLInvalidAccessType;
import com.evvelix.mlbluetoothsdk.enums.MLInvalidPasscodeType;
import com.evvelix.mlbluetoothsdk.enums.MLPasscodeUnlockType;

import java.io.Serializable;
import java.util.Date;

public class MLAuditTrailEntry implements Serializable {
    /**
     * Written only through setType or directly. The entry classes in this document override
     * getType to return a fixed constant, so for them this field is not what getType reports.
     */
    public AuditTrailEntryType type;
    public Date dateTime;
    public Integer counterValue;
    public MLInvalidAccessType invalidAccessType;
    public Integer unlockTime;
    public MLInvalidPasscodeType invalidPasscodeType;
    public Date newTime;
    public Integer userId;
    public MLPasscodeUnlockType passcodeUnlockType;
    public Integer secondaryPasscodeIndex;

    public Integer firmwareCounter;
    public Integer firmwareVersion;
    public Integer eventIndex;

    @Nullable
    public Integer getCounterValue() {
        return counterValue;
    }

    @Nullable
    public Date getDateTime() {
        return dateTime;
    }

    public Integer getEventIndex() {
        return eventIndex;
    }

    @Nullable
    public Integer getFirmwareCounter() {
        return firmwareCounter;
    }

    @Nullable
    public Integer getFirmwareVersion() {
        return firmwareVersion;
    }

    @Nullable
    public MLInvalidAccessType getInvalidAccessType() {
        return invalidAccessType;
    }

    @Nullable
    public MLInvalidPasscodeType getInvalidPasscodeType() {
        return invalidPasscodeType;
    }

    @Nullable
    public Date getNewTime() {
        return newTime;
    }

    @Nullable
    public MLPasscodeUnlockType getPasscodeUnlockType() {
        return passcodeUnlockType;
    }

    @Nullable
    public Integer getSecondaryPasscodeIndex() {
        return secondaryPasscodeIndex;
    }

    public AuditTrailEntryType getType() {
        return type;
    }

    @Nullable
    public Integer getUnlockTime() {
        return unlockTime;
    }

    @Nullable
    public Integer getUserId() {
        return userId;
    }

    public void setCounterValue(Integer counterValue) {
        this.counterValue = counterValue;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Takes a primitive int that is autoboxed, so this setter can never store null. Clearing the
     * value needs a direct write to the public field.
     */
    public void setEventIndex(int index) {
        this.eventIndex = index;
    }

    /**
     * Same primitive-int boxing as setEventIndex, so null cannot come through this setter.
     */
    public void setFirmwareCounter(int counter) {
        this.firmwareCounter = counter;
    }

    public void setFirmwareVersion(Integer firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setInvalidAccessType(MLInvalidAccessType invalidAccessType) {
        this.invalidAccessType = invalidAccessType;
    }

    public void setInvalidPasscodeType(MLInvalidPasscodeType invalidPasscodeType) {
        this.invalidPasscodeType = invalidPasscodeType;
    }

    public void setNewTime(Date newTime) {
        this.newTime = newTime;
    }

    public void setPasscodeUnlockType(MLPasscodeUnlockType passcodeUnlockType) {
        this.passcodeUnlockType = passcodeUnlockType;
    }

    public void setSecondaryPasscodeIndex(Integer secondaryPasscodeIndex) {
        this.secondaryPasscodeIndex = secondaryPasscodeIndex;
    }

    public void setType(AuditTrailEntryType type) {
        this.type = type;
    }

    public void setUnlockTime(Integer unlockTime) {
        this.unlockTime = unlockTime;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
