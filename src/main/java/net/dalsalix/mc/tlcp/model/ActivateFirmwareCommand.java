package net.dalsalix.mc.tlcp.model;

public class ActivateFirmwareCommand extends Command {

    private final byte[] fileDescriptor;

    public ActivateFirmwareCommand(byte[] callerData, byte[] fileDescriptor) {
        super(null, callerData);
        this.fileDescriptor = fileDescriptor;
    }

    public byte[] getFileDescriptor() {
        return fileDescriptor;
    }
}
