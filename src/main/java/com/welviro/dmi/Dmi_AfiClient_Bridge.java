/*
 * Wi-Fi commands for a bridge, plus TLV parsing of access-point lists. The Promise methods
 * delegate to Dmi_jdeferred. AccessPoint.parseAccessPoints walks the top-level TLVs of a byte
 * array and builds one AccessPoint per entry. An entry is either a bare SSID TLV or a container
 * whose nested SSID, RSSI and encryption TLVs fill the fields. Encryption codes become readable
 * names through lookupCapabilities.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.WifiScan;

import java.util.ArrayList;
import java.util.List;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Bridge extends Dmi_AfiClient {
  /**
   * Tags recognised in scan data: 2 for SSID, 3 for RSSI and 4 for the encryption code.
   */
  private static final int TLV_TAG_ACCESS_POINT = 1;
  private static final int TLV_TAG_SSID = 2;
  private static final int TLV_TAG_RSSI = 3;
  private static final int TLV_TAG_ENCRYPTION = 4;
  private static final String ACCESS_POINTS_JSON_KEY = "access_points";

  public static class AccessPoint {
    public String ssid;
    public int rssi;  //1 byte
    public int capabilities;
    public String encryption;

    /**
     * A top-level TLV tagged SSID gives an access point with only a name, with rssi and
     * capabilities 0 and encryption null. Any other tag is treated as a container, and its
     * children are read. Unknown child tags are ignored, and missing children leave the field at
     * its default.
     */
    AccessPoint(TLV tlv) {
      switch (tlv.tag) {
        case TLV_TAG_SSID: {
          this.ssid = tlv.valueAsString();
          this.rssi = 0;
          this.encryption = null;
          this.capabilities = 0;
        }
        break;

        default: {
          for (TLV child : tlv.parseNested()) {
            switch (child.tag) {
              case TLV_TAG_SSID: {
                this.ssid = child.valueAsString();
              }
              break;

              case TLV_TAG_RSSI: {
                // The byte cast sign-extends the low eight bits, so a value of 0xC4 (196) is
                // stored as -60.
                this.rssi = (byte) child.valueAsInt();
              }
              break;

              case TLV_TAG_ENCRYPTION: {
                // The raw code is kept in capabilities and its name in encryption. For example, 4
                // gives "wpa2 psk", and any code outside 1..6 gives "unknown".
                this.capabilities = child.valueAsInt();
                this.encryption = lookupCapabilities(capabilities);
              }
              break;

              default:
                break;
            }
          }
        }
      }
    }

    /**
     * Each top-level TLV yields exactly one AccessPoint, added in input order. The raw bytes are
     * logged once before parsing and again with every entry.
     */
    static List<AccessPoint> parseAccessPoints(byte[] data) {
      List<AccessPoint> accessPoints = new ArrayList<>();

      DanaUtils.logInfo(" ap1: ", DanaUtils.bytesToHex(data));
      TLV tlvs = new TLV(data);
      for (TLV tlv : tlvs) {
        AccessPoint accessPoint = new AccessPoint(tlv);

        DanaUtils.logInfo("AccessPoint ssid: ", accessPoint.ssid, ", encr: ", accessPoint.encryption, ", rssi: ", (byte) accessPoint.rssi, ", bytes: ", DanaUtils.bytesToHex(tlvs.rawBytes));
        accessPoints.add(accessPoint);
      }

      return accessPoints;
    }

    public String getEncryption() {
      return encryption;
    }

    public int getRssi() {
      return rssi;
    }

    public String getSsid() {
      return ssid;
    }

    private String lookupCapabilities(int capabilities) {
      switch (capabilities) {
        case 0x01:
          return "open";
        case 0x02:
          return "wep";
        case 0x03:
          return "wpa psk";
        case 0x04:
          return "wpa2 psk";
        case 0x05:
          return "wpa wpa2 psk";
        case 0x06:
          return "wpa2 enterprise";
        default:
          return "unknown";
      }
    }
  }

  /**
   * Resolves through getAccessPoints with the same WifiScan type that wifiScan returns.
   */
  public static Promise<WifiScan, DmiException, Void> getConnectedWifi() {
    return Dmi_jdeferred.getAccessPoints();
  }

  public static Promise<DmiStatus, DmiException, Void> wifiConnect(String ssid, String passkey) {
    return Dmi_jdeferred.connectWifi(ssid, passkey);
  }

  public static Promise<DmiStatus, DmiException, Void> wifiDisconnect() {
    return Dmi_jdeferred.disconnectWifi();
  }

  public static Promise<WifiScan, DmiException, Void> wifiScan() {
    return Dmi_jdeferred.scanWifi();
  }
}
