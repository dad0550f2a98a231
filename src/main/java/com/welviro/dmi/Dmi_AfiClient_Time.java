/*
 * UTC time setting, local-time query, and encoding of time-zone data. Tag 1 holds the base offset,
 * and tag 2 holds one tag-3 TLV per DST transition, each nesting a start time under tag 4 and an
 * offset under tag 5. The Promise methods delegate to Dmi_jdeferred, and setUtcTime with a
 * continuation forwards to Dmi.requireInstance(). Unlike the other client classes, this one does
 * not extend Dmi_AfiClient.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeStampStatus;
import com.welviro.dmi.models.TimeZoneTransition;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Time {

    public static Promise<DmiTimeStampStatus, DmiException, Void> getLocalTime() {
        return Dmi_jdeferred.getLocalTime();
    }

    public static int setUtcTime(int time, Dmi.BasicContinuation dstContinuation) {
        return Dmi.requireInstance().setUtc(time, dstContinuation);
    }

    public static Promise<DmiStatus, DmiException, Void> setUtcTime(int time) {
        return Dmi_jdeferred.setUtcTime(time);
    }

    static byte[] encodeTimeZoneInformation(int baseOffset, List<TimeZoneTransition> dstRules) {
        List<TLV>
                tlvs = new ArrayList<>(),
                dstRulesTlvs = new ArrayList<>();

        DanaUtils.logDebug("timeZoneOffset: ", baseOffset);
        // Transitions are encoded in list order. An empty list still produces tag 2, wrapping the
        // concatenation of no TLVs.
        for (TimeZoneTransition transition : dstRules) {
            DanaUtils.logDebug("transitionOffset: ", transition.getOffset(), ", transitionStart: ", transition.getStartTime());
            TLV startTimeTlv = new TLV(4, transition.getStartTime());
            TLV offsetTlv = new TLV(5, transition.getOffset());
            dstRulesTlvs.add(new TLV(3, startTimeTlv, offsetTlv));
        }
        tlvs.add(new TLV(1, baseOffset));
        tlvs.add(new TLV(2, TLV.concatenate(dstRulesTlvs)));

        return TLV.concatenate(tlvs);
    }

    public static Promise<DmiStatus, DmiException, Void> setTimeZoneInformation(int baseOffset, List<TimeZoneTransition> dstRules) {
        return Dmi_jdeferred.setTimeZoneInformation(baseOffset, dstRules);
    }
}
