package com.welviro.dmi.models;

/**
 * What a DMI device tells of itself: its product, hardware and firmware.
 */
public class DmiDeviceInformation extends DmiStatus {
    /** The product, by its product id (the ordinal). */
    public enum DmiProduct {
        DMI_UNKNOWN_SUBTYPE,
        DMI_V3,
        DMI_BRIDGE,
        DMI_UM_V3
    }

    public final int productId, hardwareVersion, firmwareBuild, firmwareMajorVersion, firmwareMinorVersion, productVariant, productVariantMod;
    public final String buildDate;

    public DmiDeviceInformation(int status, int productId, int hardwareVersion, int firmwareBuild, int firmwareMajorVersion, int firmwareMinorVersion, int productVariant, int productVariantMod, String buildDate) {
        super(status);
        this.productId = productId;
        this.hardwareVersion = hardwareVersion;
        this.firmwareBuild = firmwareBuild;
        this.firmwareMajorVersion = firmwareMajorVersion;
        this.firmwareMinorVersion = firmwareMinorVersion;
        this.productVariant = productVariant;
        this.productVariantMod = productVariantMod;
        this.buildDate = buildDate;
    }

    public String getHardwarewVersion() {
        return String.valueOf(hardwareVersion);
    }

    /** major.minor.build, e.g. 1.2.345 */
    public String getFirmwareVersion() {
        return firmwareMajorVersion + "." + firmwareMinorVersion + "." + firmwareBuild;
    }

    public DmiProduct getDmiProduct() {
        DmiProduct[] products = DmiProduct.values();
        return productId > 0 && productId < products.length ? products[productId] : DmiProduct.DMI_UNKNOWN_SUBTYPE;
    }
}
