package net.dalsalix.mc.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.utils.Log;

/** Posts the records a lock passed on (for the server) to the server, as the user they came for. */
public class PassThroughManagerImpl implements PassThroughManager {

    private static final String TAG = PassThroughManagerImpl.class.getSimpleName();

    private final UriFactory uriFactory;
    private final UserRestHandler restHandler;

    public PassThroughManagerImpl(UriFactory uriFactory, UserRestHandler restHandler) {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
    }

    /** Nothing is sent for no records; a failure is logged, as the lock exchange is already done. */
    @Override
    public void processPassThroughRecords(String userId, String lockId, List<PassThroughRecord> passThroughRecords) {
        if (passThroughRecords == null || passThroughRecords.isEmpty()) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("lockId", lockId);
        body.put("records", passThroughRecords);
        restHandler.executeRequest(userId, uriFactory.getPassThroughUri(), HttpRequest.HttpMethod.POST, body, null, null)
                .catchOnUi(e -> {
                    Log.e(TAG, "Couldn't pass records on to the server.", e);
                    return null;
                });
    }
}
