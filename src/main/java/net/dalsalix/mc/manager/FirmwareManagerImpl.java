package net.dalsalix.mc.manager;

import com.zallevo.mobile.manager.FirmwareManager;

import net.dalsalix.mc.rest.UriFactory;

/** The FirmwareManager TapkeyServiceFactoryBuilder makes: the server's URIs and the user's REST handler. */
public class FirmwareManagerImpl implements FirmwareManager {

    private final UriFactory uriFactory;
    private final UserRestHandler restHandler;

    public FirmwareManagerImpl(UriFactory uriFactory, UserRestHandler restHandler) {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
    }
}
