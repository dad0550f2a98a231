package net.dalsalix.mc.dao;

import java.util.List;
import java.util.Set;

/**
 * Stores objects of type T by partition and id. The implementations here return null for a missing
 * id.
 */
public interface Dao<T> {

    void delete(String partition, String id);

    void deletePartition(String partition);

    T get(String partition, String id);

    List<T> getAll(String partition);

    Set<String> getAllKeys(String partition);

    void save(String partition, String id, T o);

    /**
     * Upgrades the stored data from the specified data version.
     *
     * @param currentVersion Data version found in storage
     */
    void upgrade(int currentVersion);
}
