package com.zallevo.mobile.model;

/** A firmware for a lock: what it is for (info) and its bytes, uploaded in chunks (content). */
public class FirmwarePackage {

    public static class FirmwareInfo {

        private final Integer manufacturerId;
        private final String fwType;
        private final Long compatibleFromVersion;

        public FirmwareInfo(Integer manufacturerId, String fwType, Long compatibleFromVersion) {
            this.manufacturerId = manufacturerId;
            this.fwType = fwType;
            this.compatibleFromVersion = compatibleFromVersion;
        }

        public Integer getManufacturerId() {
            return manufacturerId;
        }

        public String getFwType() {
            return fwType;
        }

        public Long getCompatibleFromVersion() {
            return compatibleFromVersion;
        }
    }

    public static class FirmwareContent {

        private final byte[] fileDescriptor;
        private final byte[] firmwareData;
        private final int chunkSize;

        public FirmwareContent(byte[] fileDescriptor, byte[] firmwareData, int chunkSize) {
            this.fileDescriptor = fileDescriptor;
            this.firmwareData = firmwareData;
            this.chunkSize = chunkSize;
        }

        public byte[] getFileDescriptor() {
            return fileDescriptor;
        }

        public byte[] getFirmwareData() {
            return firmwareData;
        }

        public int getChunkSize() {
            return chunkSize;
        }
    }

    private final FirmwareInfo info;
    private final FirmwareContent content;

    public FirmwarePackage(FirmwareInfo info, FirmwareContent content) {
        this.info = info;
        this.content = content;
    }

    public FirmwareInfo getInfo() {
        return info;
    }

    public FirmwareContent getContent() {
        return content;
    }
}
