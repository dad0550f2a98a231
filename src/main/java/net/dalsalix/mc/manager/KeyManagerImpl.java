/*
 * Keeps per-mobile crypt artifacts and per-user grants in local DAOs and syncs them with the
 * server through the REST handler. queryNewOrRenewCryptArtifactsAsync uses shouldTryRenew to
 * decide whether to POST a key request. The reply then goes through processNewCryptArtifactsAsync,
 * which replaces or merges the stored artifacts, drops stale grants and refreshes the new grant
 * through queryKeyGrantAsync. Reads through getCryptArtifactsForMobile delete entries whose
 * validity has passed on the server clock. Most write paths announce their change through
 * observerKeyUpdate with a null payload, and logoff wipes the user's partitions.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncCallback;
import com.zallevo.mobile.concurrent.AsyncResult;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.KeyDetails;
import com.zallevo.mobile.utils.Action;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.KeyRequest;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.RevocationListDto;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.utils.ISODateTimeFormatParser;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.mc.utils.TkDateTimeUtils;

public class KeyManagerImpl implements InternalKeyManager {

    private static final String TAG = KeyManagerImpl.class.getSimpleName();
    private final UserRestHandler restHandler;
    private final ServerClock serverClock;
    private final UriFactory uriFactory;
    private final Dao<CryptArtifacts> keyDao;
    private final Dao<Grant> keyGrantDao;
    private final Dao<PushPackage.List> pushPackageDao;
    private final InternalUserManager userManager;

    private final ObserverSubject<Void> observerKeyUpdate;
    /**
     * Promises of key requests still in flight, keyed by mobile id and lock id, so repeated calls
     * for the same pair share one server request.
     */
    private final Map<String, Promise<QueryCryptArtifactsResult>> pendingQueryKeyRequests = new HashMap<>();

    public KeyManagerImpl(ServerClock serverClock,
                          Dao<CryptArtifacts> keyDao,
                          Dao<Grant> keyGrantDao,
                          Dao<PushPackage.List> pushPackageDao,
                          UriFactory uriFactory,
                          UserRestHandler restHandler,
                          Observable<InternalUser> observableOnLogoff,
                          InternalUserManager userManager) {
        this.serverClock = serverClock;
        this.keyDao = keyDao;
        this.keyGrantDao = keyGrantDao;
        this.pushPackageDao = pushPackageDao;
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
        this.userManager = userManager;

        observerKeyUpdate = new ObserverSubject<>();
        observableOnLogoff.addObserver(this::onLogoff);
    }

    private void deleteKeyGrant(String userId, String keyGrantId) {
        keyGrantDao.delete(userId, keyGrantId);
    }

    /**
     * Clears both caches for the user who is leaving. Artifacts are partitioned by mobile id and
     * grants by user id, so both ids are needed, and then observers are told that keys changed.
     */
    private void onLogoff(InternalUser user) {
        String mobileId = user.getMobileId();
        keyDao.deletePartition(mobileId);
        keyGrantDao.deletePartition(user.getId());
        observerKeyUpdate.invoke(null);
    }

    /**
     * Runs synchronously and returns the new artifacts, possibly null, wrapped with isCached
     * false. Only the grant refresh it starts keeps running afterwards.
     */
    private QueryCryptArtifactsResult processNewCryptArtifactsAsync(String mobilePublicId,
                                                                    String userId,
                                                                    CryptArtifacts oldCryptArtifacts,
                                                                    CryptArtifacts newCryptArtifacts) {
        // The time carried by the reply is handed to serverClock, so later expiry checks in
        // getCryptArtifactsForMobile use it.
        if (newCryptArtifacts != null && newCryptArtifacts.getNow() != null) {
            serverClock.setServerTime(newCryptArtifacts.getNow());
        }

        boolean lockUpdate = false;

        // A different or missing id means the reply replaces the old key, so the old lock entry is
        // removed. This runs before the save below, so when old and new share a lock id, the new
        // entry is what remains.
        if (newCryptArtifacts == null || oldCryptArtifacts == null ||
                newCryptArtifacts.getId() == null ||
                !newCryptArtifacts.getId().equals(oldCryptArtifacts.getId())) {
            if (oldCryptArtifacts != null && oldCryptArtifacts.getLockId() != null) {
                keyDao.delete(mobilePublicId, oldCryptArtifacts.getLockId());
                lockUpdate = true;
            }
        } else {
            // Same key id: fields absent from the reply are filled from the cached entry before it
            // is saved, so a partial reply does not lose the key, mobile artifacts or server
            // items.
            if (newCryptArtifacts.getKey() == null)
                newCryptArtifacts.setKey(oldCryptArtifacts.getKey());
            if (newCryptArtifacts.getMobileArtifacts() == null)
                newCryptArtifacts.setMobileArtifacts(oldCryptArtifacts.getMobileArtifacts());
            if (newCryptArtifacts.getServerItems() == null)
                newCryptArtifacts.setServerItems(oldCryptArtifacts.getServerItems());
        }

        // The old grant leaves the grant cache when the reply has no artifacts or names another
        // grant. For example, old grant G1 with new G2 deletes G1, while new G1 keeps it.
        if (userId != null && oldCryptArtifacts != null && oldCryptArtifacts.getGrantId() != null) {
            if (newCryptArtifacts == null ||
                    !oldCryptArtifacts.getGrantId().equals(newCryptArtifacts.getGrantId())) {
                deleteKeyGrant(userId, oldCryptArtifacts.getGrantId());
            }
        }

        if (newCryptArtifacts != null) {
            if (newCryptArtifacts.getLockId() != null) {
                keyDao.save(mobilePublicId, newCryptArtifacts.getLockId(), newCryptArtifacts);
                lockUpdate = true;
            }

            Log.d(TAG, "Querying new crypt artifacts: completed, starting querying grants.");

            // The grant is re-fetched with forceQuery true so the cache holds the server's copy.
            // The result is only logged, and this method does not wait for it.
            if (userId != null && newCryptArtifacts.getGrantId() != null) {
                //noinspection unchecked
                queryKeyGrantAsync(userId, newCryptArtifacts.getGrantId(), true, CancellationTokens.None).register(new AsyncCallback<Grant>() {
                    @Override
                    public void onResult(AsyncResult<? extends Grant> asyncResult) {
                        try {
                            asyncResult.get();
                            Log.d(TAG, "Querying key grant: completed.");
                        } catch (Exception e) {
                            Log.w(TAG, "Querying key grant: failed.", e);
                        }
                    }
                });
            }
        }

        // Observers hear of it only when a lock entry was deleted or saved; a reply with no lock
        // id on either side causes no notification.
        if (lockUpdate) {
            observerKeyUpdate.invoke(null);
        }

        return new QueryCryptArtifactsResult(newCryptArtifacts, /* isCached= */false);
    }

    /**
     * Builds KeyDetails for every cached artifact of the user's mobile. Entries without a grant id
     * are first re-fetched and passed through processNewCryptArtifactsAsync, then each grant is
     * looked up from cache or server. Entries that end up null are dropped from the final list.
     */
    private Promise<List<KeyDetails>> queryLocalKeysAsync(final InternalUser user,
                                                          final CancellationToken ct) {

        final String mobilePublicId = user.getMobileId();
        final String userId = user.getId();

        List<CryptArtifacts> cryptArtifacts = keyDao.getAll(mobilePublicId);
        List<CryptArtifacts> activeCryptArtifacts = new ArrayList<>();
        for (CryptArtifacts cryptArtifact : cryptArtifacts) {
            if (cryptArtifact != null) {
                activeCryptArtifacts.add(cryptArtifact);
            }
        }

        // For each artifact the lambda yields a promise of its details, starting from the cached
        // artifact itself.
        return Async.<CryptArtifacts, KeyDetails>foreachResAsync(activeCryptArtifacts, input -> {
            Promise<CryptArtifacts> artifactsPromise = Async.PromiseFromResult(input);

            // Without a grant id the cached entry is refreshed by a GET. A null reply makes
            // processNewCryptArtifactsAsync remove the lock entry, and the chain yields null for
            // this key.
            if (input.getGrantId() == null) {
                final String uri = uriFactory.getGetKeyUri(mobilePublicId, input.getId());
                artifactsPromise = Async.firstAsync(() ->
                        restHandler.executeRequest(userId, uri, HttpRequest.HttpMethod.GET,
                                null, CryptArtifacts.class, ct))
                        .continueOnUi((fetchedCryptArtifacts) -> {
                            QueryCryptArtifactsResult newKey = processNewCryptArtifactsAsync(
                                    mobilePublicId, userId, input, fetchedCryptArtifacts);

                            return newKey == null ? null : newKey.getCryptArtifacts();
                        });
            }

            // Grant lookup uses forceQuery false, so a cached grant answers without a request; a
            // null grant id resolves straight to null in queryKeyGrantAsync.
            return artifactsPromise.continueAsyncOnUi((Func1<CryptArtifacts, Promise<KeyDetails>, Exception>) artifacts ->
                    artifacts == null ? Async.<KeyDetails>PromiseFromResult(null) :
                    Async.firstAsync(() -> queryKeyGrantAsync(userId, artifacts.getGrantId(), false, ct))
                    .continueOnUiWithAsyncResult(asyncResult -> {

                        Grant grant = null;

                        // A failed grant lookup does not fail the whole list; the key is still
                        // reported, with a null grant.
                        try {
                            grant = asyncResult.get();
                        } catch (Exception ex) {
                            Log.e(TAG, "fetching grant information failed", ex);
                        }

                        String validBefore = artifacts.getValidBefore();
                        String renewableFrom = artifacts.getRenewableFrom();
                        String autorenewedAt = artifacts.getAutorenewedAt();
                        String autorenewedBefore = artifacts.getAutorenewedBefore();

                        // Each date string is parsed only when present, so missing dates stay null
                        // in KeyDetails.
                        return new KeyDetails(artifacts.getGrantId(),
                                grant,
                                validBefore != null ? ISODateTimeFormatParser.toDate(validBefore) : null,
                                renewableFrom != null ? ISODateTimeFormatParser.toDate(renewableFrom) : null,
                                autorenewedAt != null ? ISODateTimeFormatParser.toDate(autorenewedAt) : null,
                                autorenewedBefore != null ? ISODateTimeFormatParser.toDate(autorenewedBefore) : null);
                    }));
        }).continueOnUi(details -> {
            // Keys withdrawn at the server (the refetch gave no artifacts) are left out.
            List<KeyDetails> present = new ArrayList<>();
            for (KeyDetails d : details) {
                if (d != null)
                    present.add(d);
            }
            return present;
        });
    }

    /**
     * Decides whether to ask the server for a new or renewed key. Doubt favours renewing: unknown
     * client time, no cached validity, a missing revocation list with an unknown or older
     * confirmed serial, or an unparsable date.
     */
    private boolean shouldTryRenew(CryptArtifacts oldCryptArtifacts,
                                   Long knownRclSerialNo,
                                   Date clientTime) {
        if (clientTime == null) {
            // We don't know time
            return true;
        }

        if (oldCryptArtifacts == null ||
                oldCryptArtifacts.getValidBefore() == null ||
                "".equals(oldCryptArtifacts.getValidBefore())) {
            // We don't have valid keys
            return true;
        }

        // Example with no cached list and cached serial 5: confirmed serial null or 4 renews here,
        // while 5 or 6 falls through to the date check. With a cached list present, the date check
        // always decides.
        if (oldCryptArtifacts.getRevocationList() == null) {
            // We don't have up-to-date rcl
            if (knownRclSerialNo == null ||
                    knownRclSerialNo < oldCryptArtifacts.getRclSerialNumber()) {
                return true;
            }
        }

        // Renewal starts once client time reaches validBefore: with validBefore 12:00, client time
        // 11:59 returns false and 12:00 returns true.
        try {
            Date validUntil = TkDateTimeUtils.parseRfcDate(oldCryptArtifacts.getValidBefore());
            return !clientTime.before(validUntil);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't parse old crypt artifacts date.", e);
            return true;
        }

    }

    /**
     * Device artifacts are stored with the device id in the lock-id slot under a fixed partition,
     * the same pair that saveCryptArtifactsForDevice writes. Unlike deleteKey, this sends no key
     * update.
     */
    @Override
    public void deleteCryptArtifactsForDevice(String deviceId) {
        keyDao.delete("", deviceId);
    }

    @Override
    public boolean deleteKey(String userId, String mobilePublicId, String lockId, String keyId) {
        if (keyId != null) {
            CryptArtifacts oldCryptArtifacts = keyDao.get(mobilePublicId, lockId);

            if (oldCryptArtifacts == null || !keyId.equals(oldCryptArtifacts.getId())) {
                return false;
            }

            if (userId != null && oldCryptArtifacts.getGrantId() != null) {
                deleteKeyGrant(userId, oldCryptArtifacts.getGrantId());
            }
        }

        // Notifies even when no entry existed for the lock, as long as the id check passed or was
        // skipped.
        keyDao.delete(mobilePublicId, lockId);
        observerKeyUpdate.invoke(null);

        return true;
    }

    @Override
    public void deletePushPackages(String deviceId) {
        pushPackageDao.delete("", deviceId);
        observerKeyUpdate.invoke(null);
    }

    @Override
    public CryptArtifacts getCryptArtifactsForDevice(String userId,
                                                     String lockId) {
        return getCryptArtifactsForMobile(userId, "", lockId);
    }

    @Override
    public CryptArtifacts getCryptArtifactsForMobile(String userId,
                                                     String mobileSecretPublicId,
                                                     String lockId) {
        // Expired entries are deleted on read: validBefore is compared with the server clock's
        // best time. Strictly after means an entry is still returned at exactly validBefore, while
        // shouldTryRenew already renews at that instant.
        CryptArtifacts cryptArtifacts = keyDao.get(mobileSecretPublicId, lockId);

        if (cryptArtifacts == null)
            return null;

        if (cryptArtifacts.getValidBefore() != null &&
                serverClock.getTime().getBestTime().after(TkDateTimeUtils.parseRfcDate(cryptArtifacts.getValidBefore()))) {
            // Passing the entry's own id makes deleteKey's id check pass when the entry has one.
            // That also removes its cached grant when a user id is given, and it notifies
            // observers.
            deleteKey(userId, mobileSecretPublicId, lockId, cryptArtifacts.getId());
            return null;
        }

        return cryptArtifacts;
    }

    @Override
    public CryptArtifacts getCryptArtifactsFromCache(InternalUser user, String lockId) {
        return getCryptArtifactsForMobile(user.getId(), user.getMobileId(), lockId);
    }

    @Override
    public Observable<Void> getKeyUpdateObservable() {
        return observerKeyUpdate.getObservable();
    }

    @Override
    public LockType getLockTypeFromKeyGrant(byte[] physicalLockId) {
        // Searches the grants of every known user for a bound lock whose physical id matches and
        // returns the first match's lock type. Returns null when nothing matches or the id is
        // null.
        if (physicalLockId == null) {
            return null;
        }

        List<InternalUser> users = userManager.getUsers();
        // The raw bytes are Base64-encoded with NO_WRAP, and that string must equal the stored one
        // exactly for a match; for example bytes {1,2,3} give "AQID".
        String physicalLockIdString = Base64.encodeToString(physicalLockId, Base64.NO_WRAP);

        for (InternalUser user : users) {

            if (user == null) {
                continue;
            }

            List<Grant> keyGrants = keyGrantDao.getAll(user.getId());

            for (Grant keyGrant : keyGrants) {

                if (keyGrant == null) {
                    continue;
                }

                Lock lock = keyGrant.getBoundLock();

                if (lock == null) {
                    // There is a grant with no bound lock -> continue with next.
                    continue;
                }

                if (physicalLockIdString.equals(lock.getPhysicalLockId())) {
                    // Lock id matches the one in the key grant.
                    // Take lock type identifier from bound lock in the key grant.
                    return lock.getLockType();
                }

            }

        }

        return null;
    }

    @Override
    public String getLockTypeIdFromKeyGrants(byte[] physicalLockId) {
        LockType lockType = getLockTypeFromKeyGrant(physicalLockId);
        return lockType != null ? lockType.getId() : null;
    }

    @Override
    public List<PushPackage> getPushPackages(String deviceId) {
        return pushPackageDao.get("", deviceId);
    }

    @Override
    public Promise<Grant> queryKeyGrantAsync(final String userId,
                                             final String grantId,
                                             final boolean forceQuery,
                                             final CancellationToken ct) {

        // Returns a grant from the per-user cache unless forceQuery is set or no grant is cached;
        // in those cases it is fetched and the cache is made to mirror the server reply.
        if (grantId == null) {
            return Async.PromiseFromResult(null);
        }

        final Grant oldKeyGrant;

        // A failing cache read becomes a failed promise instead of a thrown exception, so callers
        // see errors only through the promise.
        try {
            oldKeyGrant = keyGrantDao.get(userId, grantId);
        } catch (Exception ex) {
            return Async.PromiseFromException(ex);
        }

        if (!forceQuery && oldKeyGrant != null) {
            return Async.PromiseFromResult(oldKeyGrant);
        }

        String uri = uriFactory.getUserGrantUri(userId, grantId);

        return restHandler.executeRequest(userId, uri, HttpRequest.HttpMethod.GET, null, Grant.class, ct)
                .continueOnUi((Func1<Grant, Grant, Exception>) fetchedKeyGrant -> {
                    // A null server reply removes the cached grant; otherwise the reply overwrites
                    // it.
                    if (fetchedKeyGrant == null) {
                        keyGrantDao.delete(userId, grantId);
                    } else {
                        keyGrantDao.save(userId, grantId, fetchedKeyGrant);
                    }

                    // Observers hear only of real changes: a fetched grant not equal to the cached
                    // one, or a grant that disappeared. For example, nothing cached and null
                    // fetched sends nothing.
                    if ((fetchedKeyGrant != null && !fetchedKeyGrant.equals(oldKeyGrant)) ||
                            (fetchedKeyGrant == null && oldKeyGrant != null)) {
                        observerKeyUpdate.invoke(null);
                    }

                    return fetchedKeyGrant;
                });
    }

    @Override
    public Promise<List<KeyDetails>> queryLocalKeysAsync(final String userId, final CancellationToken ct) {
        // Resolves the user first; an unknown id fails the promise with IllegalStateException
        // rather than giving an empty list.
        InternalUser user = userManager.getUserById(userId);

        if (user == null) {
            return Async.PromiseFromException(new IllegalStateException("User " + userId + " not found"));
        }

        return queryLocalKeysAsync(user, ct);
    }

    @Override
    public Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(final String userId,
                                                                                  final String mobilePublicId,
                                                                                  final String lockId,
                                                                                  final Long confirmedRclSerialNo,
                                                                                  final Date clientTime,
                                                                                  final CancellationToken cancellationToken) {
        // Returns fresh artifacts from a key request when shouldTryRenew says so. Otherwise it
        // returns the cached ones marked isCached true, or null when nothing is cached.
        Log.d(TAG, "Querying new crypt artifacts: begin");

        // For example, mobile "m1" and lock "L7" give "m1;##;L7"; a call arriving while that
        // request is pending gets the same promise back.
        String key = mobilePublicId + ";##;" + lockId;

        if(pendingQueryKeyRequests.containsKey(key)) {
            return pendingQueryKeyRequests.get(key);
        }

        // This read also removes an expired entry, which then counts as having no key.
        final CryptArtifacts oldCryptArtifacts = getCryptArtifactsForMobile(userId, mobilePublicId, lockId);

        boolean tryRenewKey = shouldTryRenew(oldCryptArtifacts, confirmedRclSerialNo, clientTime);

        if (tryRenewKey) {
            KeyRequest.ReplacementInfo replacementInfo = null;

            if (oldCryptArtifacts != null) {
                // When a cached key exists, its id goes into the request body as replacement info.
                replacementInfo = new KeyRequest.ReplacementInfo(oldCryptArtifacts.getId());
            }

            // Capability flags sent with the key request.
            String uri = uriFactory.getRequestKeyUri(mobilePublicId, 63);

            KeyRequest keyRequest = new KeyRequest(lockId, confirmedRclSerialNo, replacementInfo);

            Promise<QueryCryptArtifactsResult> queryKeyPromise = restHandler.executeRequest(
                    userId, uri, HttpRequest.HttpMethod.POST, keyRequest, CryptArtifacts.class, cancellationToken)
            .continueOnUi(new Func1<CryptArtifacts, QueryCryptArtifactsResult, Exception>() {
                @Override
                public QueryCryptArtifactsResult invoke(CryptArtifacts newCryptArtifacts) {
                    return processNewCryptArtifactsAsync(mobilePublicId, userId, oldCryptArtifacts, newCryptArtifacts);
                }
            });

            // The entry is removed once the request settles, on success or failure, so a later
            // call starts a new request.
            pendingQueryKeyRequests.put(key, queryKeyPromise);
            return queryKeyPromise.finallyOnUi(new Action<RuntimeException>() {
                @Override
                public void invoke() {
                    pendingQueryKeyRequests.remove(key);
                }
            });
        }

        return Async.PromiseFromResult(oldCryptArtifacts != null ? new QueryCryptArtifactsResult(oldCryptArtifacts, true) : null);
    }

    @Override
    public Promise<Void> refreshRclAsync(final String userId,
                                         final String mobileId,
                                         final String lockId,
                                         final CancellationToken cancellationToken) {
        // Without cached artifacts there is no serial to refresh from, so the promise resolves to
        // null and no request is made.
        final CryptArtifacts artifacts = getCryptArtifactsForMobile(userId, mobileId, lockId);

        if (artifacts == null) {
            return Async.PromiseFromResult(null);
        }

        //noinspection UnnecessaryLocalVariable
        final long rclSerialNo = artifacts.getRclSerialNumber();

        String uri = uriFactory.getRefreshRclUri(mobileId, lockId, rclSerialNo);
        return restHandler.executeRequest(userId, uri, HttpRequest.HttpMethod.GET, null, RevocationListDto.class, cancellationToken).continueOnUi(new Func1<RevocationListDto, Void, Exception>() {
            @Override
            public Void invoke(RevocationListDto revocationListDto) {

                // The entry is read again because it may have expired or been replaced while the
                // request ran; if it is gone the promise fails.
                CryptArtifacts localArtifacts = getCryptArtifactsForMobile(userId, mobileId, lockId);

                if(localArtifacts == null) {
                    throw new IllegalStateException();
                }

                if(revocationListDto == null || revocationListDto.getRcl() == null) {
                    return null;
                }

                // A reply older than the cached list is ignored. With cached serial 12, reply 10
                // is skipped, while 12 or higher is stored.
                if(localArtifacts.getRclSerialNumber() > revocationListDto.getRclSerialNo()) {
                    return null;
                }

                localArtifacts.setRclSerialNumber(revocationListDto.getRclSerialNo());
                localArtifacts.setRevocationList(revocationListDto.getRcl());

                // Written back under the same mobile and lock ids, then observers are told.
                keyDao.save(mobileId, lockId, localArtifacts);

                observerKeyUpdate.invoke(null);
                return null;
            }
        });
    }

    @Override
    public void saveCryptArtifactsForDevice(String deviceId,
                                            CryptArtifacts cryptArtifacts) {
        keyDao.save("", deviceId, cryptArtifacts);
    }

    @Override
    public Promise<Void> updatePushRecordsAsync(String userId, String mobilePublicId, String deviceId, CancellationToken cancellationToken) {
        // The TypeToken subclass keeps the generic element type at runtime, so the response can be
        // read as a list of PushPackage.
        Type listType = new TypeToken<ArrayList<PushPackage>>() {
        }.getType();

        String uri = uriFactory.getUpdatePushRecordsUri(mobilePublicId, deviceId);

        return restHandler.<Object, ArrayList<PushPackage>>executeRequest(userId, uri, HttpRequest.HttpMethod.GET, null, listType, cancellationToken).continueOnUi(new Func1<ArrayList<PushPackage>, Void, Exception>() {
            @Override
            public Void invoke(ArrayList<PushPackage> pushRecords) {
                // The whole list is saved under the device id and replaces earlier records; unlike
                // deletePushPackages, no key update is announced.
                pushPackageDao.save("", deviceId, new PushPackage.List(pushRecords));
                return null;
            }
        });
    }
}
