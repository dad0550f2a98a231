package net.dalsalix.mc.model;

/** An admin-mode operation the host asks for; the TLCP operation type (1..3) it stands for. */
public interface AdminModeOperationType {

    int getTlcpOperationType();
}
