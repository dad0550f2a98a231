package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Func1;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import net.dalsalix.mc.tlcp.model.Measurement;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.TkDateTime;

/**
 * Decodes the public state body. Which fields follow depends on the flag byte and on the TLCP
 * version read early in the body, so the read order here must match the wire order exactly.
 */
public class PublicStateCodec extends Codec<PublicState> {

    private static final int StateFlag_AdminMode = 0x01;
    private static final int StateFlag_HasMeasurements = 0x02;
    /**
     * Bits 0x04 and 0x08 are only evaluated for TLCP versions below 32.
     */
    private static final int StateFlag_ArePushRecordsAvailable_Pre20 = 0x04;
    private static final int StateFlag_HasBuildString_Pre20 = 0x08;
    private static final int StateFlag_HasVersionDetails = 0x20;
    private static final int StateFlag_IsBound = 0x40;

    /**
     * Each bit marks one optional version-detail field. Present fields are read in ascending bit
     * order.
     */
    private static final int VersionDetailFlag_HasManufacturerId = 0x01;
    private static final int VersionDetailFlag_HasFwVersionInt = 0x02;
    private static final int VersionDetailFlag_HasFwBuildString = 0x04;
    private static final int VersionDetailFlag_HasTlcpBuildString = 0x08;
    private static final int VersionDetailFlag_HasModelString = 0x10;
    private static final int VersionDetailFlag_HasDeviceSerialNo = 0x20;
    private static final int VersionDetailFlag_HasFwType = 0x40;


    /**
     * The sign of the returned factor tells the caller whether the raw 16-bit value is signed. A
     * null or unrecognised type yields 1, so its raw value is reported unscaled and unsigned.
     */
    private static double getMeasurementTypeFactor(Measurement.MeasurementType measurementType)
    {
        if (measurementType == null)
        {
            return 1;
        }

        // Battery voltage is transmitted in 1/100 V and needs to be scaled to regular V.
        if (measurementType.getIntValue() == Measurement.MeasurementType.BatteryVoltage.getIntValue()) {
            return 1.0 / 100;
        }

        // Temperature is transmitted in 1/10 °C; the negative factor marks it as a signed value.
        if (measurementType.getIntValue() == Measurement.MeasurementType.Temperature.getIntValue()) {
            return -1.0 / 10;
        }

        // Do not scale unknown measurement types.
        return 1;
    }

    @Override
    protected PublicState readBody(final PrimitivesReader r, final int format) throws UnsupportedEncodingException {
        // Read flags
        final int flags = r.ReadUByte();
        // Bit 0x10 is not evaluated.
        final boolean adminMode = (flags & StateFlag_AdminMode) != 0;
        final boolean hasMeasurements = (flags & StateFlag_HasMeasurements) != 0;
        final boolean arePushRecordsAvailable_Pre20 = (flags & StateFlag_ArePushRecordsAvailable_Pre20) != 0;

        // Read the version blob and the TLCP version.
        final byte[] version = r.ReadBlob();
        // The TLCP version must be read before any version-dependent field: it gates isBound, the
        // protocol state format, the push record slots and the version details.
        final int tlcpVersion = r.ReadUInt16();

        // Read the current device time
        final TkDateTime deviceTime = r.ReadDateTimeMs();

        // The isBound property is only present from TLCP version 32 on.
        Boolean isBound = null;
        // Below version 32, isBound stays null (unknown) rather than false.
        if (tlcpVersion >= 32) {
            isBound = (flags & StateFlag_IsBound) != 0;
        }

        // Read the last boot reason; zero means none
        Long lastRebootReason = null;
        {
            final Long lastRebootReasonValue = r.ReadUInt32();

            if (lastRebootReasonValue != 0) {
                lastRebootReason = lastRebootReasonValue;
            }
        }

        // Read the measurement values
        List<Measurement> measurements = null;
        // Without the flag, the measurement list stays null, not empty.
        if (hasMeasurements) {
            measurements = r.ReadListWithLength(Measurement.class, new Func1<PrimitivesReader, Measurement, IOException>() {
                @Override
                public Measurement invoke(PrimitivesReader r) {
                    // Read a single measurement entry
                    Measurement.MeasurementType type = Measurement.MeasurementType.fromIntValue(r.ReadUByte());
                    double value;
                    {
                        // Worked example: BatteryVoltage with raw 370 gives 370 * 0.01 = 3.70 V.
                        // Temperature with raw 0xFF38 (65336) is taken as short -200, giving -20.0
                        // °C.
                        final int integralValue = r.ReadUInt16();
                        double typeFactor = getMeasurementTypeFactor(type);

                        // A negative factor signals a signed value.
                        if (typeFactor >= 0) {
                            value = (double) integralValue;
                        }
                        else {
                            // The cast to short treats bit 15 as the sign, so 65336 becomes -200.
                            value = (double) (short) integralValue;
                            // The sign has served as a marker and is dropped so that only the
                            // magnitude scales the value.
                            typeFactor = -typeFactor;
                        }

                        // Apply the typefactor, which is used for instance to divide values like
                        // the voltage, so they are transmitted as 16-bit integer in the
                        // precision "1/100 V" but reported as regular value of unit "V".
                        value *= typeFactor;
                    }

                    return new Measurement(type, value);
                }
            });
        }

        // The protocol state format is only present in admin mode; TLCP versions below 9
        // don't transmit it and use format 1.
        int protocolStateFormat = 0;
        // Outside admin mode the format stays 0 and no byte is consumed.
        if (adminMode)
        {
            if (tlcpVersion < 9) {
                protocolStateFormat = 1;
            }
            else {
                protocolStateFormat = r.ReadUByte();
            }
        }

        // Variables which will contain the read info
        Integer tkModelManufacturerId = null;
        Long firmwareVersion = null;
        String firmwareBuildString = null;
        String tlcpBuildString = null;
        String tkDeviceModelString = null;
        String tkDeviceSerialNoString = null;
        String firmwareType = null;

        Integer consumedPushRecordSlots = null;
        if (tlcpVersion < 32)
        {
            // Before version 32 only a single availability bit exists, so the count is reduced to
            // 0 or 1.
            consumedPushRecordSlots = arePushRecordsAvailable_Pre20 ? 1 : 0;

            // Read the build string, if present (only before TLCP version 32).
            if ((flags & StateFlag_HasBuildString_Pre20) != 0) {
                // Text in public state is ASCII encoded
                firmwareBuildString = new String(r.ReadBlob(), "US-ASCII");
            }
        }
        else
        {
            // From version 32 on, a 16-bit count replaces that bit, and the flag bits 0x04 and
            // 0x08 are ignored.
            consumedPushRecordSlots = r.ReadUInt16();

            // Read version details, if present
            if ((flags & StateFlag_HasVersionDetails) != 0) {

                // Read flags to find out which version details are included
                final int verDetailFlags = r.ReadUByte();

                // Read the Tapkey model manufacturer id, if present
                if ((verDetailFlags & VersionDetailFlag_HasManufacturerId) != 0) {
                    tkModelManufacturerId = r.ReadUInt16();
                }

                // Read the firmware version, if present.
                if ((verDetailFlags & VersionDetailFlag_HasFwVersionInt) != 0) {
                    firmwareVersion = r.ReadUInt32();
                }

                // Read the firmware build string, if present.
                if ((verDetailFlags & VersionDetailFlag_HasFwBuildString) != 0) {
                    // Text in public state is ASCII-encoded
                    firmwareBuildString = new String(r.ReadShortBlob(), "US-ASCII");
                }

                // Read the TLCP build string, if present.
                if ((verDetailFlags & VersionDetailFlag_HasTlcpBuildString) != 0) {
                    // Text in public state is ASCII-encoded
                    tlcpBuildString = new String(r.ReadShortBlob(), "US-ASCII");
                }

                // Read the device model string, if present.
                if ((verDetailFlags & VersionDetailFlag_HasModelString) != 0) {
                    // Text in public state is ASCII-encoded.
                    tkDeviceModelString = new String(r.ReadShortBlob(), "US-ASCII");
                }

                // Read the device serial no., if present.
                if ((verDetailFlags & VersionDetailFlag_HasDeviceSerialNo) != 0) {
                    // Text in public state is ASCII-encoded
                    tkDeviceSerialNoString = new String(r.ReadShortBlob(), "US-ASCII");
                }

                // Read the firmware type, if present.
                if ((verDetailFlags & VersionDetailFlag_HasFwType) != 0) {
                    // Text in public state is ASCII-encoded
                    firmwareType = new String(r.ReadShortBlob(), "US-ASCII");
                }
            }
        }

        // Create and return the state object.
        return new PublicState(version, tlcpVersion, protocolStateFormat, consumedPushRecordSlots, deviceTime,
                isBound, lastRebootReason,
                measurements,
                tkModelManufacturerId, firmwareType, firmwareVersion, firmwareBuildString, tlcpBuildString,
                tkDeviceModelString, tkDeviceSerialNoString);
    }

    @Override
    public PublicState read(InputStream stream) {
        return super.read(stream);
    }
}
