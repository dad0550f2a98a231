package net.dalsalix.mc.tlcp.model;

public class UploadFileChunkCommand extends Command {

    private final byte[] chunk;

    public UploadFileChunkCommand(byte[] callerData, byte[] chunk) {
        super(null, callerData);
        this.chunk = chunk;
    }

    public byte[] getChunk() {
        return chunk;
    }
}
