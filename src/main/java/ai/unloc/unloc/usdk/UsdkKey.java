/*
 * Identifies a key by id and carries its payload string and a debug label. Vendor lists the lock
 * vendors a key can belong to, and Usdk derives each task's Vendor from the key through
 * UsdkKeyParser.parseVendorEnum.
 */
package ai.unloc.unloc.usdk;

public class UsdkKey {
    public enum Vendor {
        danalock,
        futurehome,
        futurehome_x,
        salto_xs,
        rco,
        dormakaba_exivo,
        dormakaba_dkey,
        evvelix,
        postlogi,
        tapkey,
        homecontrol,
        fridayhome,
        integra,
        parqio,
        arx,
        avior,
        milesight,
        easyaccess,
        codelock,

        virtual,
        virtual_web_demo,

        unknown
    }

    public final String id;
    public final String payload;
    public final String debugLabel;

    public UsdkKey(String id, String payload, String debugLabel) {
        this.id = id;
        this.payload = payload;
        this.debugLabel = debugLabel;
    }
}
