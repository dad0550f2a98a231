package com.dalvora.sweblelocksystem.dkeysdk.model;

/**
 * A three-part software version (major.minor.patch), read from a lock's identification reply,
 * a key's version bytes or a "x.y.z" string.
 */
public class SwVersion {
    private final int major;
    private final int minor;
    private final int patch;

    public SwVersion(int major, int minor, int patch) {
        this.major = major & 0xFF;
        this.minor = minor & 0xFF;
        this.patch = patch & 0xFF;
    }

    public SwVersion(String version) {
        String[] parts = version.split("\\.");
        this.major = Integer.parseInt(parts[0]);
        this.minor = Integer.parseInt(parts[1]);
        this.patch = Integer.parseInt(parts[2]);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public String asString() {
        return major + "." + minor + "." + patch;
    }

    @Override
    public String toString() {
        return asString();
    }
}
