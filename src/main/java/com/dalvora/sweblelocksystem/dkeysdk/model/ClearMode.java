/*
 * Pairs a log flag with a config flag for each clear option, 1 selecting that part and 0 leaving
 * it, and callers read the two bytes separately through the getters.
 */
package com.dalvora.sweblelocksystem.dkeysdk.model;

public  enum ClearMode {
    CLEAR_LOG_AND_CONFIG    ((byte)1, (byte)1),   // log+config
    CLEAR_LOG_ONLY              ((byte)1, (byte)0),   // log
    CLEAR_CONFIG_ONLY           ((byte)0, (byte)1),   // config
    CLEAR_NOTHING               ((byte)0, (byte)0);

    private byte logFlag;
    private byte configFlag;

    ClearMode(byte logFlag, byte configFlag){
        this.logFlag = logFlag;
        this.configFlag = configFlag;
    }

    public byte getConfigFlag(){
        return this.configFlag;
    }
    public byte getLogFlag() {
        return logFlag;
    }
}
