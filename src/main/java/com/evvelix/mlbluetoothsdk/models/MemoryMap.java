package com.evvelix.mlbluetoothsdk.models;

import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.SettingType;

import java.util.ArrayList;

/**
 * The memory map of a lock: its firmware version, device ID, commands and settings.
 */
public class MemoryMap {

    /** The firmware version of the lock. */
    public int FirmwareVersion;

    /** The device ID of the lock. */
    public String DeviceId;

    /**
     * Both lists must be set before hasCommand or hasSetting is called, since the loops
     * dereference them.
     */
    public ArrayList<Command> Commands;
    public ArrayList<SettingItem> Settings;

    /**
     * Determines if the provided command is available for this lock.
     *
     * @param  command The command being sought after.
     */
    public boolean hasCommand(CommandType command) {
        // Linear scan matching on ID; an empty list means the command is not available.
        for (Command cmd : this.Commands) {
            if (cmd.ID == command.getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the provided setting is available for this lock
     */
    public boolean hasSetting(SettingType setting) {
        // Same rule as hasCommand: match on ID, and an empty list returns false.
        for (SettingItem settingItem : this.Settings) {
            if (settingItem.ID == setting.getValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Non-static inner class, so each instance is bound to an enclosing MemoryMap.
     */
    public class SettingItem {

        public int ID;
        public int Address;
        public int Size;
        public String Validation;
        public String DataType;
    }

    public class Command {

        public int ID;

    }
}
