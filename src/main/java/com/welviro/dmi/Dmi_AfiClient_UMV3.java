/*
 * Exposes input and output commands as static methods in two forms. One form returns jdeferred
 * Promises obtained from Dmi_jdeferred. The other passes a continuation to the instance from
 * Dmi.requireInstance() and returns that call's int. UniversalOutputSetting holds per-output pulse
 * delay and pulse time values and converts them to and from nested TLV records, where the outer
 * tag is the output number and child tags 1 and 2 hold delay and time. The enums turn single wire
 * bytes into input, output and level values, and IOValue parses 5-byte state records into maps
 * keyed by those enums.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiInputGetStates;
import com.welviro.dmi.models.DmiOutputGetSettings;
import com.welviro.dmi.models.DmiOutputGetStates;
import com.welviro.dmi.models.DmiStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;

/**
 * Holds only static members and nested types, and keeps no state of its own; every command method
 * forwards to Dmi_jdeferred or to the Dmi instance.
 */
@SuppressWarnings("unused")
public class Dmi_AfiClient_UMV3 extends Dmi_AfiClient {
    /* -------------------------------------------------------------------------------------------
     * AFI Commands
     * ------------------------------------------------------------------------------------------- */

    public static Promise<DmiInputGetStates, DmiException, Void> getInputStates(final List<InputID> idList) {
        // Each Promise method forwards its arguments unchanged to the matching Dmi_jdeferred
        // method and returns that promise, which resolves with the typed result or rejects with a
        // DmiException.
        return Dmi_jdeferred.getInputStates(idList);
    }

    public static Promise<DmiOutputGetSettings, DmiException, Void> getOutputSettings(final List<OutputID> idList) {
        return Dmi_jdeferred.getOutputSettings(idList);
    }

    public static Promise<DmiOutputGetStates, DmiException, Void> getOutputStates(final List<OutputID> idList) {
        return Dmi_jdeferred.getOutputStates(idList);
    }

    public static Promise<DmiStatus, DmiException, Void> lock() {
        // The Promise forms of lock and unlock go to lockMechanism and unlockMechanism, whereas
        // the continuation forms below call lockOperateMode3 and lockOperateMode2 on the instance.
        return Dmi_jdeferred.lockMechanism();
    }

    public static Promise<DmiStatus, DmiException, Void> operateOutputs(final Map<OutputID, OutPutOperationValue> outputValues) {
        // Because the argument is a Map, a request can carry at most one operation per output.
        return Dmi_jdeferred.operateOutputs(outputValues);
    }

    public static Promise<DmiStatus, DmiException, Void> setOutputSettings(final List<UniversalOutputSetting> outputlist) {
        // Each setting is expected to name an output; UniversalOutputSetting.toTlv yields null for
        // a missing or none id.
        return Dmi_jdeferred.setOutputSettings(outputlist);
    }
    public static Promise<DmiStatus, DmiException, Void> unlock() {
        return Dmi_jdeferred.unlockMechanism();
    }

    /* -------------------------------------------------------------------------------------------
     * AFI Commands (Continuation)
     * ------------------------------------------------------------------------------------------- */

    public static int getInputStates(final List<InputID> idList, final Dmi.BasicArrayContinuation continuation) {
        // Dmi.requireInstance() supplies the shared instance, the continuation is handed on to it,
        // and the int that instance method returns is passed back unchanged.
        return Dmi.requireInstance().getInputStates(idList, continuation);
    }

    public static int getOutputSettings(final List<OutputID> idList, final Dmi.BasicArrayContinuation continuation) {
        return Dmi.requireInstance().getOutputSettings(idList, continuation);
    }

    public static int getOutputStates(final List<OutputID> idList, final Dmi.BasicArrayContinuation continuation) {
        return Dmi.requireInstance().getOutputStates(idList, continuation);
    }

    @Deprecated
    public static int lock(final Dmi.BasicContinuation continuation) {
        // The continuation form of lock goes through lockOperateMode3 on the instance rather than
        // a dedicated lock call.
        return Dmi.requireInstance().lockOperateMode3(continuation);
    }

    public static int operateOutputs(final Map<OutputID, OutPutOperationValue> outputValues, final Dmi.BasicContinuation continuation) {
        return Dmi.requireInstance().operateOutputs(outputValues, continuation);
    }

    public static int setOutputSettings(final List<UniversalOutputSetting> outputlist, final Dmi.BasicContinuation continuation) {
        return Dmi.requireInstance().setOutputSettings(outputlist, continuation);
    }

    @Deprecated
    public static int unlock(final Dmi.BasicContinuation continuation) {
        // Likewise, the continuation form of unlock uses lockOperateMode2.
        return Dmi.requireInstance().lockOperateMode2(continuation);
    }

    public static int setTimedOutput(final boolean enable, final Dmi.BasicContinuation continuation) {
        // Timed output travels as a lock-settings command. A single-entry map sets AUTO_LATCH to 1
        // when enable is true and to 0 otherwise, so no other lock setting is part of the request.
        final Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> lockSettings =
                new HashMap<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer>();
        lockSettings.put(Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH, enable ? 1 : 0);

        return Dmi.requireInstance().setLockSettings(lockSettings, continuation);
    }

    /* -------------------------------------------------------------------------------------------
     * UniversalOutputSetting
     * ------------------------------------------------------------------------------------------- */

    public static class UniversalOutputSetting {
        /**
         * The output id that this particular setting is for.<br>
         * <strong>NOTE:</strong> This value is <em>required</em>. If not set the setting <b>will not</b> be
         * processed
         */
        public final OutputID outputId;
        /**
         * Both values default to 0 with the one-argument constructor. toTlv writes them as child
         * tags 1 and 2, and parseOutputSettings reads them back from the same tags.
         */
        private int valueForPulseDelay;
        private int valueForPulseTime;

        /**
         * The setters return this, so a setting can be built as new
         * UniversalOutputSetting(id).setValueForPulseDelay(d).setValueForPulseTime(t).
         */
        public UniversalOutputSetting(OutputID outputId) {
            this.outputId = outputId;
            this.valueForPulseDelay = 0;
            this.valueForPulseTime = 0;
        }

        /**
         * Parses a nested set of settings from a byte array.
         *
         * @param bytes byte array representing the nested set of OutputSettings.
         *
         * @return List of output settings
         */

        public static List<UniversalOutputSetting> parseOutputSettings(byte[] bytes) {
            List<UniversalOutputSetting> settings = new ArrayList<UniversalOutputSetting>();

            // The byte array is read as a sequence of TLV records; iterating visits the first
            // record and then each record parsed from the bytes after it.
            TLV nested = new TLV(bytes);
            for (TLV setting : nested) {
                // The record's tag names the output: tag 2 becomes Output_Id_2, and a tag whose
                // low byte is not 1 to 3 becomes none.
                OutputID id = OutputID.fromByte((byte) setting.tag);
                // The record's value is itself a TLV sequence in which tag 1 holds the pulse delay
                // and tag 2 the pulse time, each read as a little-endian int. If either tag is
                // absent, findChildByTag returns null and the call throws a NullPointerException.
                int valueForPulseDelay = setting.parseNested().findChildByTag(1).valueAsInt();
                int valueForPulseTime = setting.parseNested().findChildByTag(2).valueAsInt();
                setting.describeSettings();
                settings.add(new UniversalOutputSetting(id, valueForPulseDelay, valueForPulseTime));
            }

            return settings;
        }

        /**
         * Converts this setting into a TLV according to the way they need to be placed in the bytes
         * attribute.
         *
         * @return the setting as a TLV, or <code>null</code> if no output id is set
         */
        TLV toTlv() {
            // A setting with no output, or with none, produces no TLV, and callers receive null
            // for it.
            if (outputId == null || outputId == OutputID.none) {
                // Nothing to do...
                return null;
            } else {
                // Add the pulse delay and time
                TLV pulseDelay = new TLV(1, valueForPulseDelay);
                TLV pulseTime = new TLV(2, valueForPulseTime);

                // The outer tag is the ordinal, which equals the code OutputID.fromByte accepts
                // (Output_Id_1 has ordinal 1), so parseOutputSettings maps the tag back to the
                // same output. Example: Output_Id_3 with delay 5 and time 200 gives tag 3 holding
                // child tag 1 = 5 and child tag 2 = 200.
                return new TLV(outputId.ordinal(), pulseDelay, pulseTime);
            }
        }

        public int getValueForPulseDelay() {
            return valueForPulseDelay;
        }

        public int getValueForPulseTime() {
            return valueForPulseTime;
        }

        public UniversalOutputSetting setValueForPulseDelay(int valueForPulseDelay) {
            this.valueForPulseDelay = valueForPulseDelay;
            return this;
        }

        public UniversalOutputSetting setValueForPulseTime(int valueForPulseTime) {
            this.valueForPulseTime = valueForPulseTime;
            return this;
        }

        /**
         * Constructs an instance of the UniversalOutputSetting object based on the parameters
         * that it receives.
         */
        public UniversalOutputSetting(OutputID outputId, int valueForPulseDelay, int valueForPulseTime) {
            this.outputId = outputId;
            this.valueForPulseDelay = valueForPulseDelay;
            this.valueForPulseTime = valueForPulseTime;
        }
    }

    /* -------------------------------------------------------------------------------------------
     * AFI Enums
     * ------------------------------------------------------------------------------------------- */

    public enum IOValue {
        /**
         * Ordinals match the wire codes, with 1 for Low and 2 for High; none stands for any other
         * byte.
         */
        none,
        Low,
        High;

        static IOValue fromByte(byte b) {
            switch (b) {
                case 1:
                    return Low;
                case 2:
                    return High;
                default:
                    return none;
            }
        }

        /**
         * Parses a io key-value pair from the poly data and returns a io state hash.
         *
         * @param data The poly data to parse.
         *
         * @return IO state hash.
         */
        public static Map<InputID, IOValue> parseInputStates(byte[] data) {
            // Records are 5 bytes long: a key byte, three reserved bytes that are skipped, and a
            // value byte. Example: {1,0,0,0,2, 3,0,0,0,1} yields Input_Id_1 → High and Input_Id_3
            // → Low.
            Map<InputID, IOValue> ret = new HashMap<InputID, IOValue>();

            int i = 0;
            // The loop runs only while a whole record remains, so trailing bytes shorter than 5
            // are ignored and an empty array gives an empty map.
            while (data.length >= i + 5) {
                // idx: +0 - key
                byte key = data[i];
                i++;
                // idx: +1..3 - reserved
                i += 3;
                // idx: +4 - value
                byte value = data[i];
                i++;

                // parse and return
                InputID parsedKey = InputID.fromByte(key);
                IOValue parsedValue = IOValue.fromByte(value);

                // A later record overwrites an earlier one with the same key. Every unrecognised
                // key maps to none, so several unknown keys leave just one none entry holding the
                // last value.
                ret.put(parsedKey, parsedValue);
            }
            return ret;
        }

        /**
         * Uses the same 5-byte record layout and duplicate handling as parseInputStates, with keys
         * decoded as OutputID.
         */
        public static Map<OutputID, IOValue> parseOutputStates(byte[] data) {
            Map<OutputID, IOValue> ret = new HashMap<OutputID, IOValue>();

            int i = 0;
            while (data.length >= i + 5) {
                // idx: +0 - key
                byte key = data[i];
                i++;
                // idx: +1..3 - reserved
                i += 3;
                // idx: +4 - value
                byte value = data[i];
                i++;

                // parse and return
                OutputID parsedKey = OutputID.fromByte(key);
                IOValue parsedValue = IOValue.fromByte(value);

                ret.put(parsedKey, parsedValue);
            }
            return ret;
        }
    }

    /**
     * Ordinals equal the wire codes 1 to 3; fromByte maps every other byte, including 0, to none.
     */
    public enum InputID {
        none,
        Input_Id_1,
        Input_Id_2,
        Input_Id_3;

        public static InputID fromByte(byte inputId) {
            switch (inputId) {
                case 1:
                    return Input_Id_1;
                case 2:
                    return Input_Id_2;
                case 3:
                    return Input_Id_3;
                default:
                    return none;
            }
        }
    }

    /**
     * Uses the same coding as InputID; toTlv depends on the ordinal matching these codes when it
     * writes the outer tag.
     */
    public enum OutputID {
        none,
        Output_Id_1,
        Output_Id_2,
        Output_Id_3;

        static OutputID fromByte(byte b) {
            switch (b) {
                case 1:
                    return Output_Id_1;
                case 2:
                    return Output_Id_2;
                case 3:
                    return Output_Id_3;
                default:
                    return none;
            }
        }
    }

    public enum OutPutOperationValue {
        none,
        Set_Low,
        Set_High,
        Predefined
    }
}
