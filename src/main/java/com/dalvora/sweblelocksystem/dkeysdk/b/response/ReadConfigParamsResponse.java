package com.dalvora.sweblelocksystem.dkeysdk.b.response;

import com.dalvora.sweblelocksystem.dkeysdk.model.CmdResponse;
import com.dalvora.sweblelocksystem.dkeysdk.model.ConfigParams;
import com.dalvora.sweblelocksystem.dkeysdk.model.PacketType;

import java.util.List;

/**
 * Read configuration parameters
 *
 */
public class ReadConfigParamsResponse extends CmdResponse {

    /**
     * Type of this response
     */
    private static final PacketType responseType = PacketType.READ_CONFIG_PARAMS_RSP;

    /**
     * Configuration settings
     */
    private ConfigParams configParams;

    /**
     * Constructor, parsing byte-list
     *
     * @param data byte list encrypted data
     */
    public ReadConfigParamsResponse(List<Byte> data) {
        super(responseType);
        // All payload parsing is left to ConfigParams. This class keeps only the result and its
        // type.
        configParams = new ConfigParams(data);
    }

    /**
     * Getter for config params
     *
     * @return config params
     */
    public ConfigParams getConfigParams() {
        return configParams;
    }

}
