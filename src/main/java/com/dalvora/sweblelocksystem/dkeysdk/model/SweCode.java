/*
 * Mutable holder for one code record: its index, group, device name and CodeType. The no-argument
 * constructor leaves index and group at 0 and the name and type null until their setters run;
 * toString prints all four.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public class SweCode {
    private int index;
    private int group;
    public void setGroup(int group) {
        this.group = group;
    }
    public void setIndex(int index) {
        this.index = index;
    }


    private String deviceName;
    private CodeType codeType;

    public int getIndex() {
        return index;
    }


    public String getDeviceName() {
        return deviceName;
    }

    public SweCode() {
    }

    @Override
    public String toString() {
        return "SweCode{" +
                "index=" + index +
                ", group=" + group +
                ", deviceName='" + deviceName + '\'' +
                ", codeType=" + codeType +
                '}';
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getGroup() {
        return group;
    }


    public CodeType getCodeType() {
        return codeType;
    }

    /**
     * Accepts the value CodeType.fromCode returns, which is null for an unknown byte.
     */
    public void setCodeType(CodeType codeType) {
        this.codeType = codeType;
    }
}
