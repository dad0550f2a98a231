package com.zallevo.mobile.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.utils.Observable;

import java.util.List;

/** The keys stored on this device. */
public interface KeyManager {

    /** Fires whenever the stored keys change. */
    Observable<Void> getKeyUpdateObservable();

    Promise<List<KeyDetails>> queryLocalKeysAsync(String userId, CancellationToken ct);
}
