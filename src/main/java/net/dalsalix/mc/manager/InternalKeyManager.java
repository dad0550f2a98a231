package net.dalsalix.mc.manager;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.KeyManager;

import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;

/**
 * A interface for services that manage user crypt artifacts for various Tapkey devices.
 *
 */
public interface InternalKeyManager extends KeyManager {

    /**
     * Queries a new key to a lock or extends an existing one.
     * @param uId
     * @param lockId
     * @param cancellationToken
     * @return
     */
    Promise<Grant> queryKeyGrantAsync(String uId, String lockId, boolean forceRefresh, CancellationToken cancellationToken);

    /**
     * Obtain new set of user crypt artifacts to unlock locks associated with the specified user and device. This may update cached crypt artifacts.
     *
     * @param userId
     * @param deviceId
     * @param lastVersion
     * @param oldExpirationDate
     * @param cancellationToken
     * @return
     */
    Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(String userId, String deviceId,
                                                                          String stateToken, Long lastVersion,
                                                                          Date oldExpirationDate, CancellationToken cancellationToken);

    /**
     * Returns the cached user crypt artifacts for the specified user and device.
     *
     * @param internalUser
     * @param deviceId     The id of the device that issued the access right.
     * @return
     */
    CryptArtifacts getCryptArtifactsFromCache(InternalUser internalUser, String deviceId);

    /**
     * Obtain existing user crypt artifacts for the specified device. This may update cached crypt artifacts.
     *
     * @param userId
     * @param deviceId
     * @return
     */
    CryptArtifacts getCryptArtifactsForDevice(String userId, String deviceId);

    /**
     * Obtain existing user crypt artifacts for the specified device and mobile. This may update cached crypt artifacts.
     *
     * @param userId
     * @param deviceId
     * @param mobileId
     * @return
     */
    CryptArtifacts getCryptArtifactsForMobile(String userId, String deviceId, String mobileId);

    /**
     * Replaces the specified crypt artifacts for the device specified. This invalidates old cached crypt artifacts.
     *
     * @param deviceId
     * @param artifacts
     */
    void saveCryptArtifactsForDevice(String deviceId, CryptArtifacts artifacts);

    /**
     * Deletes cached crypt artifacts for the specified device.
     *
     * @param deviceId
     */
    void deleteCryptArtifactsForDevice(String deviceId);

    /**
     * Push token updates are made per user and device. The promise completes with no value.
     */
    Promise<Void> updatePushRecordsAsync(String userId, String deviceId,
                                         String newPushToken, CancellationToken cancellationToken);

    /**
     * Push packages are kept per device. This method takes the same device id as getPushPackages.
     */
    void deletePushPackages(String deviceId);

    /**
     * Unlike most members here, this runs synchronously and reports its outcome as a boolean.
     */
    boolean deleteKey(String userId, String deviceId, String lockId, String currentStateToken);

    /**
     * Takes the same stateToken argument as queryNewOrRenewCryptArtifactsAsync.
     */
    Promise<Void> refreshRclAsync(String userId, String deviceId, String stateToken, CancellationToken cancellationToken);

    /**
     * This method and getLockTypeFromKeyGrant both read the same raw key grant bytes. This one
     * gives a type id, the other a LockType.
     */
    String getLockTypeIdFromKeyGrants(byte[] keyGrants);

    LockType getLockTypeFromKeyGrant(byte[] keyGrants);

    List<PushPackage> getPushPackages(String deviceId);
}
