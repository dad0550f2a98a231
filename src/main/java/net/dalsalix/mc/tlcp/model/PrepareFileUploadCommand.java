package net.dalsalix.mc.tlcp.model;

public class PrepareFileUploadCommand extends Command {

    private final byte[] fileDescriptor;

    public PrepareFileUploadCommand(byte[] callerData, byte[] fileDescriptor) {
        super(null, callerData);
        this.fileDescriptor = fileDescriptor;
    }

    public byte[] getFileDescriptor() {
        return fileDescriptor;
    }
}
