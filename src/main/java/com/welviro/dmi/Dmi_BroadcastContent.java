/*
 * Interprets the manufacturer-specific bytes of a device advertisement. Bytes 1 to 6 hold the
 * serial number, and bytes 8 to 23 hold a 16-byte content block whose first two bytes are a
 * little-endian checksum over the remaining 14. A block whose checksum fails is treated as
 * encrypted; decryptWithKey replaces it with its AES decryption and writes the result back into
 * the full byte array, after which the decodeAs methods can build a typed view. Each view is an
 * inner subclass that re-slices the same bytes and reads flags, counters and product-specific
 * fields from fixed offsets. As a Parcelable, the object carries only the raw bytes.
 */
package com.welviro.dmi;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Broadcast Content for the Dmi Products
 */
public class Dmi_BroadcastContent implements android.os.Parcelable {

    /**
     * This is the offset of the checksum within the content block; the checksum covers block bytes
     * 2 onward.
     */
    private static final int Crc_Checksum_Of_Content = 0;
    /**
     * Rebuilds an instance through the Parcel constructor, which reads back what writeToParcel
     * wrote.
     */
    public final static Creator<Dmi_BroadcastContent> CREATOR = new Creator<Dmi_BroadcastContent>() {
        @Override
        public Dmi_BroadcastContent createFromParcel(Parcel source) {
            return new Dmi_BroadcastContent(source);
        }

        @Override
        public Dmi_BroadcastContent[] newArray(int size) {
            return new Dmi_BroadcastContent[size];
        }
    };
    /**
     * Only decryptWithKey sets this, to the decrypted 16-byte block; it stays null until then.
     */
    public byte[] decrypted;
    /**
     * Holds the 16-byte block sliced from bytes 8 to 23. The checksum, flags and counters are read
     * from it, and decryptWithKey replaces it.
     */
    private byte[] broadcast_content;
    /**
     * The array is kept as passed in, not copied, so decryptWithKey also changes the caller's
     * array.
     */
    private byte[] manufactureSpecificDataBytes;
    /**
     * getSerialNumber builds this on first use and caches it.
     */
    private Dmi_SerialNumber serialNumber;

    Dmi_BroadcastContent(byte[] manufactureSpecificDataBytes) {
        this.manufactureSpecificDataBytes = manufactureSpecificDataBytes;

        // Arrays.copyOfRange pads with zeros when the input is shorter than 24 bytes and throws
        // when it is shorter than 8, so the block is always 16 bytes long.
        broadcast_content = Arrays.copyOfRange(manufactureSpecificDataBytes, 8, 16 + 8);
    }

    /**
     * Recomputes a 16-bit checksum over block bytes 2 to 15 and compares it with the value stored
     * little-endian in bytes 0 and 1.
     */
    private boolean crcCheckSumValid() {
        int x;
        // The register starts at 0xFFFF, and each step keeps it to 16 bits.
        int crc = 0xffff;

        // this is the internal crc (delivered in the Broadcast itself)
        int compare = ((0xFF & broadcast_content[Crc_Checksum_Of_Content + 1]) << 8) | (0xFF & broadcast_content[Crc_Checksum_Of_Content]);

        // Each byte is mixed in by swapping the register's two halves and XORing in the byte.
        // Shifted copies of the low byte are then folded back in using shifts of 4, 12 and 5.
        for (x = 2; x < broadcast_content.length; x++) {
            crc = (crc << 8 | crc >>> 8) & 0xffff;
            crc ^= (broadcast_content[x] & 0xFF);
            crc ^= ((crc & 0xFF) >> 4);
            crc ^= (crc << 12) & 0xffff;
            crc ^= ((crc & 0xFF) << 5) & 0xffff;
        }

        crc &= 0xffff;

        return crc == compare;
    }

    /**
     * Decodes the broadcast content as the broadcast for a bridge
     *
     * @return instance of <code>Dmi_BroadcastContent_Bridge</code> if content is unencrypted and
     * <code>null</code> otherwise.
     */
    public Dmi_BroadcastContent_Bridge decodeAsBridge() {
        // A block whose checksum fails counts as encrypted, so each decodeAs method returns null
        // until decryptWithKey has produced a block that passes.
        if (!isEncrypted()) {
            return new Dmi_BroadcastContent_Bridge(this);
        } else {
            return null;
        }
    }

    /**
     * Decodes the broadcast content for a generic DMI product
     *
     * @return instance of <code>Dmi_BroadcastContent_Generic</code> if content is unencrypted and
     * <code>null</code>
     * otherwise.
     */
    public Dmi_BroadcastContent_Generic decodeAsGeneric() {
        if (!isEncrypted()) {
            return new Dmi_BroadcastContent_Generic(this);
        } else {
            return null;
        }
    }

    /**
     * Decodes the broadcast content as the broadcast for a lock with V3 firmware
     *
     * @return instance of <code>Dmi_BroadcastContent_LockV3</code> if content is unencrypted and
     * <code>null</code> otherwise.
     */
    public Dmi_BroadcastContent_LockV3 decodeAsLockV3() {
        if (!isEncrypted()) {
            return new Dmi_BroadcastContent_LockV3(this);
        } else {
            return null;
        }
    }


    /**
     * Decodes the broadcast content as the broadcast for a universal module with V3 firmware
     *
     * @return instance of <code>Dmi_BroadcastContent_UniversalModuleV3</code> if content is
     * unencrypted and
     * <code>null</code> otherwise.
     */
    public Dmi_BroadcastContent_UniversalModuleV3 decodeAsUMV3() {
        if (!isEncrypted()) {
            return new Dmi_BroadcastContent_UniversalModuleV3(this);
        } else {
            return null;
        }
    }

    /**
     * Decrypts the 16-byte block in place with AES in CBC mode without padding, then returns this
     * so that a decodeAs call can follow.
     */
    public Dmi_BroadcastContent decryptWithKey(byte[] key)
            throws InvalidKeyException, IllegalBlockSizeException, NoSuchAlgorithmException,
            BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException {

        // Calling this on a block whose checksum already matches throws a RuntimeException naming
        // the serial number.
        if (!isEncrypted()) {
            throw new RuntimeException("You should not decrypt this type of broadcast content " +
                    getSerialNumber().colonSeparatedString());
        }

        // A freshly allocated 16-byte array serves as the IV on every call.
        byte[] ivByte = new byte[16];

        IvParameterSpec params = new IvParameterSpec(ivByte);
        // NoPadding fits because the block is exactly one 16-byte AES block. A key that is not a
        // valid AES length makes init throw InvalidKeyException.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        SecretKeySpec secret_key = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.DECRYPT_MODE, secret_key, params);

        broadcast_content = cipher.doFinal(broadcast_content);

        // The plaintext must be copied back into bytes 8 to 23 because the decodeAs views pass
        // manufactureSpecificDataBytes to the super constructor and re-slice the block from it;
        // without the copy they would see the encrypted bytes. With a wrong key the checksum still
        // fails, so isEncrypted stays true and the decodeAs methods keep returning null.
        System.arraycopy(broadcast_content, 0, manufactureSpecificDataBytes, 8, 16);
        decrypted = broadcast_content;

        return this;
    }

    public Dmi_SerialNumber getSerialNumber() {
        if (serialNumber == null) {
            // The six-byte slice of bytes 1 to 6 satisfies the length check in the
            // Dmi_SerialNumber constructor.
            byte[] serialBytes = Arrays.copyOfRange(manufactureSpecificDataBytes, 1, 7);
            serialNumber = new Dmi_SerialNumber(serialBytes);
        }

        return serialNumber;
    }

    /**
     * Checks whether or not the broadcast content is encrypted
     *
     * @return <code>true</code> if content is encrypted, <code>false</code> otherwise
     */
    public boolean isEncrypted() {
        // No separate flag exists; the checksum result alone decides, and it is recomputed on
        // every call.
        return !crcCheckSumValid();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The length is written before the array, and the Parcel constructor reads them in the
        // same order. A decrypted object travels with its plaintext because decryptWithKey has
        // already copied it into this array.
        dest.writeInt(manufactureSpecificDataBytes.length);
        dest.writeByteArray(manufactureSpecificDataBytes);
    }

    @SuppressWarnings("WeakerAccess")
    public Dmi_BroadcastContent(Parcel in) {
        manufactureSpecificDataBytes = new byte[in.readInt()];
        in.readByteArray(manufactureSpecificDataBytes);

        // The block is re-sliced exactly as in the other constructor, so the checksum and decoding
        // behave the same after unparcelling.
        broadcast_content = Arrays.copyOfRange(manufactureSpecificDataBytes, 8, 16 + 8);
    }

    /* -------------------------------------------------------------------------------------------
     * Inner Class for Generic Data
     * ------------------------------------------------------------------------------------------- */

    public class Dmi_BroadcastContent_Generic extends Dmi_BroadcastContent {
        /**
         * These are offsets into the 16-byte block: the update counter at bytes 2-3 and the device
         * flags at 4-5, both little-endian, the power level at 6 and the diagnostics checksum at
         * 7.
         */
        private static final int Device_Flags = 4;
        private static final int Dianogstics_Checksum = 7;
        private static final int Power_Source_Level = 6;
        private static final int Update_Counter = 2;


        /**
         * Each boolean accessor below tests one bit of this value. Example: block bytes 0x25, 0x00
         * give 0x0025, so utcIsReliable, batteryPowered and bridgeInProximity are true and the
         * rest false.
         */
        private int deviceFlags;

        /**
         * Holds bytes 18 to 23 of the full array, which are block bytes 10 to 15; the LockV3 and
         * UniversalModuleV3 views read their fields from here.
         */
        private byte[] productSpecific;


        /**
         * Re-slices the block from the passed object's full array, so the view sees the decrypted
         * content once decryptWithKey has run.
         */
        Dmi_BroadcastContent_Generic(Dmi_BroadcastContent broadcastContent) {
            super(broadcastContent.manufactureSpecificDataBytes);

            //need to check if this is unencrypted and or crc is correct
            if (!broadcastContent.crcCheckSumValid()) {
                // A failing checksum throws a RuntimeException naming the serial number instead of
                // yielding a view over encrypted bytes.
                throw new RuntimeException("CRC CheckSum is not valid " +
                        broadcastContent.getSerialNumber().colonSeparatedString());
            }

            deviceFlags = ((0xFF & broadcast_content[Device_Flags + 1]) << 8) | (0xFF & broadcast_content[Device_Flags]);
            productSpecific = Arrays.copyOfRange(broadcastContent.manufactureSpecificDataBytes, 18, 24);

        }

        public boolean bridgeInProximity() {
            return (deviceFlags & 0x0020) > 0;
        }

        public boolean bridgePaired() {
            return (deviceFlags & 0x0040) > 0;
        }

        public int diagnosticsChecksum() {
            // Masking with 0xff turns the signed byte into 0 to 255.
            return broadcast_content[Dianogstics_Checksum] & 0xff;    //0-255
        }

        public boolean batteryPowered() {
            return (deviceFlags & 0x0004) > 0;
        }

        public boolean extensionBoardOnline() {
            return (deviceFlags & 0x0010) > 0;
        }

        public boolean extensionBoardPresent() {
            return (deviceFlags & 0x0008) > 0;
        }

        /**
         * @return <code>true</code> if local time is reliable
         */
        public boolean localtimeIsReliable() {
            return (deviceFlags & 0x0002) > 0;
        }

        public boolean logItemsAvailable() {
            return (deviceFlags & 0x0080) > 0;
        }

        public int powerSourceLevel() {
            return broadcast_content[Power_Source_Level] & 0xFF;      //0-255
        }

        public int updateCounter() {
            // Reads the counter little-endian: block bytes 2 = 0x34 and 3 = 0x12 give 0x1234,
            // which is 4660.
            return ((0xFF & broadcast_content[Update_Counter + 1]) << 8) | (0xFF & broadcast_content[Update_Counter]);
        }

        public boolean utcIsReliable() {
            return (deviceFlags & 0x0001) > 0;
        }
    }

    /* -------------------------------------------------------------------------------------------
     * Inner class for Bridge Data
     * ------------------------------------------------------------------------------------------- */

    public class Dmi_BroadcastContent_Bridge extends Dmi_BroadcastContent_Generic {

        /**
         * Adds nothing to the generic view; it is the distinct type that decodeAsBridge returns.
         */
        Dmi_BroadcastContent_Bridge(Dmi_BroadcastContent broadcastContent) {
            super(broadcastContent);

        }

    }

    /* -------------------------------------------------------------------------------------------
     * LockV3 Broadcase Content
     * ------------------------------------------------------------------------------------------- */

    public class Dmi_BroadcastContent_LockV3 extends Dmi_BroadcastContent_Generic {
        /**
         * This index points into productSpecific, not into the block: the lock flags are
         * productSpecific bytes 0 and 1, little-endian.
         */
        private final int Lock_Mechanism_Flags = 0;


        /**
         * Each lockIs accessor tests one bit of this value; for example, 0x0009 means locked
         * (0x0001) and blocked (0x0008).
         */
        public int lockMechanismFlags;

        Dmi_BroadcastContent_LockV3(Dmi_BroadcastContent broadcastContent) {
            super(broadcastContent);

            lockMechanismFlags = ((0xFF & super.productSpecific[Lock_Mechanism_Flags + 1]) << 8) | (0xFF & super.productSpecific[Lock_Mechanism_Flags]);

        }

        public boolean lockIsAutoCalibrated() {
            return (lockMechanismFlags & 0x0002) > 0;
        }

        public boolean lockIsAutolockEnabled() {
            return (lockMechanismFlags & 0x0020) > 0;
        }

        public boolean lockIsBlocked() {
            return (lockMechanismFlags & 0x0008) > 0;
        }

        public boolean lockIsBlockedToBlockedEnabled() {
            return (lockMechanismFlags & 0x0040) > 0;
        }

        public boolean lockIsBrakeAndGoBackEnabled() {
            return (lockMechanismFlags & 0x0010) > 0;
        }

        public boolean lockIsLocked() {
            return (lockMechanismFlags & 0x0001) > 0;
        }

        public boolean lockIsPointCalibrated() {
            return (lockMechanismFlags & 0x0004) > 0;
        }

        public boolean lockIsTwistAssistEnabled() {
            return (lockMechanismFlags & 0x0080) > 0;
        }
    }

    /* -------------------------------------------------------------------------------------------
     * UniversalModuleV3 Broadcast Content
     * ------------------------------------------------------------------------------------------- */

    public class Dmi_BroadcastContent_UniversalModuleV3 extends Dmi_BroadcastContent_Generic {
        /**
         * These are offsets within productSpecific: lock flags at 0-1, the output state byte at 2
         * and the input state byte at 3.
         */
        private final int Lock_Mechanism_Flags = 0;

        private final int OUTPUT_STATE_Flags = 2;
        private final int INPUT_STATE_Flags = 3;

        public int lockMechanismFlags;

        /**
         * Each line has one bit, with bit 0 for the first; outputs use the low three bits and
         * inputs the low five.
         */
        public byte outputStateFlags;
        public byte inputStateFlags;

        Dmi_BroadcastContent_UniversalModuleV3(Dmi_BroadcastContent broadcastContent) {
            super(broadcastContent);

            // These are the same little-endian 16-bit lock flags as in LockV3;
            // timedRelayModeEnabled reads bit 0x0100, which is bit 0 of productSpecific byte 1.
            lockMechanismFlags = ((0xFF & super.productSpecific[Lock_Mechanism_Flags + 1]) << 8) | (0xFF & super.productSpecific[Lock_Mechanism_Flags]);
            // The value is stored as a signed byte; the state accessors test only bits 0 to 4, so
            // sign extension in the int comparison does not change their results.
            outputStateFlags = (byte) (0xFF & super.productSpecific[OUTPUT_STATE_Flags]);
            inputStateFlags = (byte) (0xFF & super.productSpecific[INPUT_STATE_Flags]);
        }

        /**
         * Example: an inputStateFlags value of 0x05 makes inputStateP1 and inputStateP3 true and
         * the others false.
         */
        public boolean inputStateP1() {
            return (inputStateFlags & 0x0001) > 0;      //input 1
        }

        public boolean inputStateP2() {
            return (inputStateFlags & 0x0002) > 0;     //input 2
        }

        public boolean inputStateP3() {
            return (inputStateFlags & 0x0004) > 0;      //input 3
        }

        public boolean inputStateP4() {
            return (inputStateFlags & 0x0008) > 0;      //input 4
        }

        public boolean inputStateP5() {
            return (inputStateFlags & 0x0010) > 0;      //input 5
        }

        /**
         * This flag is <code>true</code> when the lock is autolocking (and off when it's not)
         *
         * @return <code>True</code> when the lock is autolocking
         */
        public boolean lockIsAutolockEnabled() {
            return (lockMechanismFlags & 0x0020) > 0;
        }

        public boolean lockIsLocked() {
            return (lockMechanismFlags & 0x0001) > 0;
        }


        public boolean outputStateP1() {
            return (outputStateFlags & 0x0001) > 0;      //1
        }

        public boolean outputStateP2() {
            return (outputStateFlags & 0x0002) > 0;      //2
        }

        public boolean outputStateP3() {
            return (outputStateFlags & 0x0004) > 0;      //3
        }

        public boolean timedRelayModeEnabled() {
            return (lockMechanismFlags & 0x0100) > 0;
        }

    }

}
