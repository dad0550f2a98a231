package net.dalsalix.mc.model;

/** A lock mode the host asks for; the TLCP number it stands for (1 is admin mode). */
public interface TkLockMode {

    int getTlcpLockMode();
}
