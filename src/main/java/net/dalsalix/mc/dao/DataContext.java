/*
 * Gives access to the cached, partitioned DAOs for auth data, keys, grants, push packages and
 * users that AndroidDataContext builds and migrates.
 */
package net.dalsalix.mc.dao;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.auth.AuthStorageData;

public interface DataContext {

    Dao<AuthStorageData> getAuthDataDao();

    Dao<CryptArtifacts> getKeyDao();

    Dao<Grant> getKeyGrantDao();

    Dao<PushPackage.List> getPushPackageDao();

    Dao<InternalUser> getUserDao();

}
