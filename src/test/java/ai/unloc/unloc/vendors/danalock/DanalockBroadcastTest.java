package ai.unloc.unloc.vendors.danalock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ai.unloc.unloc.vendors.danalock.dmi.DanalockDmiImpl;

import java.util.HexFormat;

import org.junit.Test;

/** The battery in a lock's advertisement: CRC-checked content, AES-decrypted when the CRC fails. */
public class DanalockBroadcastTest {
    // serial 12:34:56:78:9a:bc, flags battery powered, level 57, CRC 0x574a
    static final byte[] PLAIN = HexFormat.of().parseHex("03123456789abc004a570100040039000000000000000000");
    // the same content AES/CBC encrypted with KEY (zero IV)
    static final byte[] ENCRYPTED = HexFormat.of().parseHex("03123456789abc0027c1b31b38c0258ab9269c32dd4bc8f6");
    static final byte[] KEY = HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f");

    private final DanalockDmiImpl dmi = new DanalockDmiImpl(null, null);

    @Test
    public void batteryFromPlainOrDecryptedContent() {
        assertEquals(0.57, dmi.getBatteryFromManufacturerData(KEY, PLAIN), 1e-9);
        assertEquals(0.57, dmi.getBatteryFromManufacturerData(KEY, ENCRYPTED.clone()), 1e-9);
        assertNull(dmi.getBatteryFromManufacturerData(new byte[16], ENCRYPTED.clone()));
    }

    @Test
    public void noBatteryWhenNotBatteryPoweredOrCorrupt() {
        byte[] corrupt = PLAIN.clone();
        corrupt[14] = 58; // level changed, CRC no longer holds: read as encrypted, decrypts to garbage
        assertNull(dmi.getBatteryFromManufacturerData(KEY, corrupt));
        // valid CRC 0x5a9e, but the battery-powered flag is off
        byte[] mains = HexFormat.of().parseHex("03123456789abc009e5a0100000039000000000000000000");
        assertNull(dmi.getBatteryFromManufacturerData(KEY, mains));
    }
}
