/*
 * Pin-code management. The Promise methods delegate to Dmi_jdeferred, while package-level helpers
 * convert between device TLV bytes and model objects: pin-code information, settings, pin codes,
 * and time-restriction rules with their from and to times. Parsers look up children by fixed tag
 * numbers, and encoders build TLV lists joined with TLV.concatenate. Settings use the
 * PinCodeSetting enum ordinal as their tag.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiPinCodesTimeRestrictionRules;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeRestrictionHandle;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodeTimeRestrictionDateTime;
import com.welviro.dmi.models.PinCodeTimeRestrictionRule;
import com.welviro.dmi.models.PinCodeTimeRestrictionRuleTime;
import com.welviro.dmi.models.PinCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;

public class Dmi_AfiClient_PinCodes extends Dmi_AfiClient {

  /**
   * settingTags lists the tags 1 and 2 that parsePinCodeSettings looks for. Each tag is also used
   * as an index into PinCodeSetting.values(), so that enum needs these settings at ordinals 1 and
   * 2.
   */
  static byte digitsTag = 1;
  static byte statusTag = 2;
  static byte []settingTags = new byte[] { digitsTag, statusTag };

  public static Promise<DmiStatus, DmiException, Void> deletePinCodeRule(int handle) {
    return Dmi_jdeferred.deleteTimeRestrictionRule(handle);
  }

  public static Promise<PinCodeInformation, DmiException, Void> getInformation() {
    return Dmi_jdeferred.getPinCodeInformation();
  }

  /**
   * Converts the bytes into an instance of {@link PinCodeInformation}
   * @param result raw bytes from the dmi Pin Codes endpoint
   * @return {@link PinCodeInformation} object, converted from bytes
   */
  static PinCodeInformation parsePinCodeInformation(byte[] result) {
    TLV mainTlv = new TLV(result);
    // Tags 1, 2 and 3 are all required in the reply. parsePinCodeSettings, by contrast, skips a
    // tag that is absent.
    int digitsPerPinCode = mainTlv.findChildByTag(1).valueAsInt(); //0x01
    int countPinCodes = mainTlv.findChildByTag(2).valueAsInt();  //0x02
    int roomNumberDigits = mainTlv.findChildByTag(3).valueAsInt(); //0x03

    // The first constructor argument is always 0 in this conversion.
    return new PinCodeInformation(0, digitsPerPinCode, countPinCodes, roomNumberDigits);
  }

  public static Promise<PinCodeSettings, DmiException, Void> getSettings() {
    return Dmi_jdeferred.getPinCodeSettings();
  }

  /**
   * Converts the bytes into an instance of a Map<{@link PinCodeSettings.PinCodeSetting} - Integer>
   * @param bytes raw bytes from the dmi Pin Codes endpoint
   * @return Map<{@link PinCodeSettings.PinCodeSetting}, int> of Pin Code Settings
   */
  static Map<PinCodeSettings.PinCodeSetting, Integer> parsePinCodeSettings(byte[] bytes) {
    Map<PinCodeSettings.PinCodeSetting, Integer> pinCodeSettings = new HashMap<>();

    TLV tlv = new TLV(bytes);
    for (byte settingTag : Dmi_AfiClient_PinCodes.settingTags) {
      // The mask keeps tags 128..255 positive when a byte is widened to int; for tags 1 and 2 it
      // changes nothing.
      int tagInt = (settingTag & 0xff);
      TLV tlvSetting = tlv.findChildByTag(tagInt);
      if (tlvSetting == null) {
        continue;
      }
      // The tag doubles as the enum index, so tag 2 selects PinCodeSetting.values()[2]. A tag
      // missing from the reply leaves its key out of the map.
      pinCodeSettings.put(PinCodeSettings.PinCodeSetting.values()[tagInt], tlvSetting.valueAsInt());
    }

    return pinCodeSettings;
  }

  /**
   * Converts settings back into bytes, to set on the device.
   * @param settings settings to convert into bytes
   * @return raw bytes, to set on device
   */
  public static byte[] getPinCodeSettingsBytes(Map<PinCodeSettings.PinCodeSetting, Integer> settings) {
    List<TLV> tlvs = new ArrayList<>();

    for (PinCodeSettings.PinCodeSetting pinSetting : settings.keySet()) {
      // This is the inverse of parsePinCodeSettings: a setting at ordinal 1 is written under tag
      // 1. A null value in the map throws NullPointerException when unboxed to int.
      byte settingTag = (byte)pinSetting.ordinal();
      int value = settings.get(pinSetting);
      tlvs.add(new TLV(settingTag, value));
    }
    // The TLVs appear in the map's key iteration order.
    return TLV.concatenate(tlvs);
  }

  public static Promise<PinCodes, DmiException, Void> getPinCodes(byte[] ids) {
    return Dmi_jdeferred.getPinCodes(ids);
  }

  public static Promise<DmiStatus, DmiException, Void> setPinCodes(List<PinCode> pinCodes) {
    return Dmi_jdeferred.setPinCodes(pinCodes);
  }

  public static Promise<DmiStatus, DmiException, Void> setSettings(Map<PinCodeSettings.PinCodeSetting, Integer> settings) {
    return Dmi_jdeferred.setPinCodeSettings(settings);
  }

  public static Promise<DmiPinCodesTimeRestrictionRules, DmiException, Void> getTimeRestrictionRules(int lockId) {
    return Dmi_jdeferred.getTimeRestrictionRules(lockId);
  }

  static List<PinCode> parsePinCodes(byte[] data) {
    List<PinCode> pinCodes = new ArrayList<>();
    // the raw data holds the pin code digits, so it is not logged
    DanaUtils.logInfo("getPinCodesFromBytes, data: ", "***");

    TLV tlvs = new TLV(data);
    // Each top-level TLV is one pin code. Its tag is the pin code id, and its value nests tag 3
    // for status and tag 1 for digits, both of which must be present.
    for (TLV tlv : tlvs) {
      TLV tlvChildren = tlv.parseNested();
      TLV statusTlv = tlvChildren.findChildByTag(3);
      TLV tlvDigits = tlvChildren.findChildByTag(1);
      // A zero-length digits TLV becomes null digits rather than an empty array.
      byte[] digitBytes = (tlvDigits.length == 0) ? null : tlvDigits.valueBytes();
      int tlvStatus = statusTlv.valueAsInt();

      DanaUtils.logDebug(
              "tag: ", tlv.tag, ", len: ", tlv.length, "\n"
              ,", param Digits: ", "***"
              , ", param status: ", tlvStatus
      );

      PinCode pinCode = new PinCode(tlv.tag, tlvStatus, digitBytes);
      pinCodes.add(pinCode);
    }

    DanaUtils.logDebug("return list, len: ", pinCodes.size());
    return pinCodes;
  }

  static byte[] pinCodesToBytes(List<PinCode> pinCodes) {
    List<TLV> pinCodeTlvs = new ArrayList<>();

    for (PinCode pinCode : pinCodes) {
      DanaUtils.logDebug("id: ", pinCode.getId(), ", status: ", pinCode.getStatus(), ", code: ", "***");
      // This mirrors parsePinCodes: status goes under tag 3 and digits under tag 1, both nested in
      // a TLV tagged with the pin code id.
      TLV statusTlv = new TLV(3, pinCode.getStatus());
      TLV digitsTlv = new TLV(1, pinCode.getPinCodeBytes());
      TLV pinCodeTlv = new TLV(pinCode.getId(), statusTlv, digitsTlv);

      pinCodeTlvs.add(pinCodeTlv);
    }

    return TLV.concatenate(pinCodeTlvs);
  }

  /**
   * Each digit becomes 8 bytes: the digit followed by the fixed bytes 06 01 00 02 00 03 00. For
   * example, digits {1, 2} give 16 bytes beginning 01 06 01 00 02 00 03 00 02.
   */
  static byte[] encodeDigitTemplate(byte[] digits) {
    byte[] digitTemplate = new byte[digits.length * 8];
    int i = 0;
    for (byte digit : digits) {
      digitTemplate[i++] = digit;
      digitTemplate[i++] = 0x06;
      digitTemplate[i++] = 0x01;
      digitTemplate[i++] = 0x00;
      digitTemplate[i++] = 0x02;
      digitTemplate[i++] = 0x00;
      digitTemplate[i++] = 0x03;
      digitTemplate[i++] = 0x00;
    }
    return digitTemplate;
  }

  static byte[] defaultPinCodeSettingBytes() {
    // Four raw bytes, digitsTag, 0, statusTag, 0, are built directly rather than through TLV.
    return new byte[] { digitsTag, 0, statusTag, 0 };
  }

  static List<PinCodeTimeRestrictionRule> parseTimeRestrictionRules(byte[] result) {
    List<PinCodeTimeRestrictionRule> timeRestrictionRules = new ArrayList<>();
    // Null or empty input returns an empty list instead of being parsed.
    if (result == null || result.length <= 0) {
      return timeRestrictionRules;
    }

    TLV tlvs = new TLV(result);
    for (TLV tlv : tlvs) {
      // Only top-level TLVs tagged 0 are treated as rules; all other tags are skipped.
      if (tlv.tag != 0x00) { //Rule tag
        continue;
      }
      PinCodeTimeRestrictionRule timeRestrictionRule = parseTimeRestrictionRule(tlv.values);
      timeRestrictionRules.add( timeRestrictionRule );
    }

    return timeRestrictionRules;
  }

  static PinCodeTimeRestrictionRule parseTimeRestrictionRule(byte[] result) {
    TLV mainTlv = new TLV(result);

    // Tags 1 (from), 2 (to) and 11 (handle) must all be present. encodeTimeRestrictionRule also
    // writes tag 12, which this parser does not read.
    PinCodeTimeRestrictionRuleTime fromDateTime = parseRuleTime(mainTlv.findChildByTag(0x01).values);
    PinCodeTimeRestrictionRuleTime toDateTime = parseRuleTime(mainTlv.findChildByTag(0x02).values);
    int handle = mainTlv.findChildByTag(0x0B).valueAsInt();
    return new PinCodeTimeRestrictionRule(handle, fromDateTime, toDateTime);
  }

  /**
   * Reads tags 3 to 10 in the numbering that encodeRuleTime writes. weekDay is narrowed to a byte,
   * so only its low 8 bits are kept.
   */
  static PinCodeTimeRestrictionRuleTime parseRuleTime(byte[] values) {
    TLV tlv = new TLV(values);

    int year = tlv.findChildByTag(0x03).valueAsInt();
    int month = tlv.findChildByTag(0x04).valueAsInt();
    int day = tlv.findChildByTag(0x05).valueAsInt();
    int hour = tlv.findChildByTag(0x06).valueAsInt();
    int minute = tlv.findChildByTag(0x07).valueAsInt();
    int weekDay = tlv.findChildByTag(0x08).valueAsInt();
    int weekHour = tlv.findChildByTag(0x09).valueAsInt();
    int weekMinute = tlv.findChildByTag(0x0A).valueAsInt();

    PinCodeTimeRestrictionDateTime pinCodeTimeRestrictionDateTime =
            new PinCodeTimeRestrictionDateTime(year, month, day, hour, minute);

    return new PinCodeTimeRestrictionRuleTime(
            pinCodeTimeRestrictionDateTime, (byte) weekDay, weekHour, weekMinute);
  }

  public static Promise<DmiTimeRestrictionHandle, DmiException, Void> setTimeRestrictionRule(
          int pinCodeId, PinCodeTimeRestrictionRule timeRestrictionRule) {
    return Dmi_jdeferred.setTimeRestrictionRule(pinCodeId, timeRestrictionRule);
  }

  /**
   * Layout: 1 from, 2 to, 12 pin code id, 11 handle, written in that order. On a RuntimeException,
   * the exception is printed and rethrown, so no partial encoding is returned.
   */
  static byte[] encodeTimeRestrictionRule(int pinCodeId, PinCodeTimeRestrictionRule timeRestrictionRule) {
    List<TLV> tlvs = new ArrayList<>();
    try {
      tlvs.add(new TLV(1, encodeRuleTime(timeRestrictionRule.getFrom())));
      tlvs.add(new TLV(2, encodeRuleTime(timeRestrictionRule.getTo())));
      tlvs.add(new TLV(12, pinCodeId));
      tlvs.add(new TLV(11, timeRestrictionRule.getHandle()));
    } catch (RuntimeException e) {
      e.printStackTrace();
      throw e;
    }

    return TLV.concatenate(tlvs);
  }

  /**
   * Writes eight scalar TLVs, tags 3 to 10, which parseRuleTime reads back by the same tags.
   */
  static byte[] encodeRuleTime(PinCodeTimeRestrictionRuleTime pinCodeTimeRestrictionRuleTime) {
    List<TLV> tlvs = new ArrayList<>();
    tlvs.add(new TLV(3, pinCodeTimeRestrictionRuleTime.getDateTime().getYear()));
    tlvs.add(new TLV(4, pinCodeTimeRestrictionRuleTime.getDateTime().getMonth()));
    tlvs.add(new TLV(5, pinCodeTimeRestrictionRuleTime.getDateTime().getDayOfMonth()));
    tlvs.add(new TLV(6, pinCodeTimeRestrictionRuleTime.getDateTime().getHour()));
    tlvs.add(new TLV(7, pinCodeTimeRestrictionRuleTime.getDateTime().getMinute()));

    tlvs.add(new TLV(8, pinCodeTimeRestrictionRuleTime.getWeekDay()));
    tlvs.add(new TLV(9, pinCodeTimeRestrictionRuleTime.getWeekHour()));
    tlvs.add(new TLV(10, pinCodeTimeRestrictionRuleTime.getWeekMinute()));

    return TLV.concatenate(tlvs);
  }

}
