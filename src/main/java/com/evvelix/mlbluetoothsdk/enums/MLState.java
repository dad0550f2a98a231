/*
 * Decodes a lock's status byte into three flags: bit 0 unlocked, bit 1 open, bit 2 keypad active.
 * The constructor tests each bit on its own, so any mix can be set, and bits 3 to 7 are ignored.
 */
package com.evvelix.mlbluetoothsdk.enums;

/**
 * Indexes bit positions of the settings characteristics status
 */
public class MLState {

    enum StateFlag {
        unlocked((byte) (1 << 0)),
        opened((byte) (1 << 1)),
        touched((byte) (1 << 2));

        byte mask;

        StateFlag(byte value) {
            this.mask = value;
        }
    }

    // Keypad active (bit 2)
    public final boolean isKeypadActive;
    // Whether lock state is open (bit 1)
    public boolean isOpen;
    // Whether lock state is unlocked(bit 0)
    public boolean isUnlocked;

    public MLState(byte statusSettingsValue) {
        // For example 0x05 sets isKeypadActive and isUnlocked and leaves isOpen false.
        isKeypadActive = ((statusSettingsValue & StateFlag.touched.mask) == StateFlag.touched.mask);
        isOpen = ((statusSettingsValue & StateFlag.opened.mask) == StateFlag.opened.mask);
        isUnlocked = ((statusSettingsValue & StateFlag.unlocked.mask) == StateFlag.unlocked.mask);
    }

    @Override
    public String toString() {
        // Each set flag adds a barred tag, so 0x05 prints as State (|Keypad Active||Unlocked|).
        String state = "State (";
        if (isKeypadActive) {
            state += "|Keypad Active|";
        }
        if (isOpen) {
            state += "|Open|";
        }
        if (isUnlocked) {
            state += "|Unlocked|";
        }
        state += ")";

        return state;
    }
}
