package net.dalsalix.mc.tlcp.model;

import java.util.List;

public class GetCustomCommandsDescriptorCommand extends Command {

    public static class ResponseData {
        private final int manufacturerId;
        private final List<CustomCommandDescriptor> customCommandDescriptors;

        public ResponseData(int manufacturerId, List<CustomCommandDescriptor> customCommandDescriptors) {
            this.manufacturerId = manufacturerId;
            this.customCommandDescriptors = customCommandDescriptors;
        }
    }

    public GetCustomCommandsDescriptorCommand(byte[] callerData) {
        super(null, callerData);
    }
}
