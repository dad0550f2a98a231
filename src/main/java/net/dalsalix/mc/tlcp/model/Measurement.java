package net.dalsalix.mc.tlcp.model;

public class Measurement {

    /**
     * The measured quantity; its int value is the byte the public state carries. The code names
     * the types but not their numbers.
     */
    public enum MeasurementType {
        BatteryVoltage(1),
        Temperature(2),
        // Named by LockUtils; like the others, its number is not in the code.
        BatteryWarningLevel(3);

        private final int intValue;

        MeasurementType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /** Null for a value no type has. */
        public static MeasurementType fromIntValue(int intValue) {
            for (MeasurementType type : values()) {
                if (type.intValue == intValue)
                    return type;
            }
            return null;
        }
    }

    private final MeasurementType measurementType;
    private final double value;

    public Measurement(MeasurementType measurementType, double value) {
        this.measurementType = measurementType;
        this.value = value;
    }

    public MeasurementType getMeasurementType() {
        return measurementType;
    }

    public double getValue() {
        return value;
    }
}
