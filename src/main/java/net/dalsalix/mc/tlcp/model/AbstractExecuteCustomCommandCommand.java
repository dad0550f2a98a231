package net.dalsalix.mc.tlcp.model;

/** A manufacturer's custom command: its manufacturer id, command id and optional data. */
public interface AbstractExecuteCustomCommandCommand {

    int getManufacturerId();

    int getCustomCommandId();

    byte[] getData();
}
