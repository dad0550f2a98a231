package com.zallevo.mobile;

/** Implemented by the host's Application: hands the SDK's services to the SDK's own Android services. */
public interface TapkeyAppContext {

    TapkeyServiceFactory getTapkeyServiceFactory();
}
