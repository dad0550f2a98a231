/*
 * Wraps another Dao with an in-memory LRU cache of single entries keyed by partition and id;
 * writes go through to the inner DAO, and operations that may touch unknown entries clear the
 * whole cache.
 */
package net.dalsalix.mc.dao;

import android.net.Uri;
import android.util.LruCache;

import java.util.List;
import java.util.Set;

import net.dalsalix.mc.utils.Holder;

public class CachingDao<T> implements Dao<T> {

    private final Dao<T> inner;
    /**
     * Values are wrapped in Holder so a missing entry can be cached as a null result, since
     * LruCache does not accept null values.
     */
    private final LruCache<String,Holder<T>> cache;

    public CachingDao(Dao<T> inner, int count) {
        this.inner = inner;
        cache = new LruCache<>(count);
    }

    /**
     * Encoding the partition turns any ';' into %3B, so the first ';' always separates partition
     * from id; partition "a;b" with id "c" gives "a%3Bb;c".
     */
    private String getCacheKey(String partition, String id) {
        // Not beautiful, yet working.
        return Uri.encode(partition) + ";" + id;
    }

    @Override
    public void delete(String partition, String id) {
        String cacheKey = getCacheKey(partition, id);
        cache.remove(cacheKey);
        inner.delete(partition, id);
    }

    @Override
    public void deletePartition(String partition) {
        // We don't know which elements are in the partition, so must erase all.
        cache.evictAll();
        inner.deletePartition(partition);
    }

    @Override
    public T get(String partition, String id) {
        String cacheKey = getCacheKey(partition, id);
        Holder<T> item = cache.get(cacheKey);
        if (item != null) {
            return item.value;
        }
        else {
            T object = inner.get(partition, id);
            cache.put(cacheKey, new Holder<>(object));
            return object;
        }
    }

    @Override
    public List<T> getAll(String partition) {
        // Not setting in cache here.
        return inner.getAll(partition);
    }

    @Override
    public Set<String> getAllKeys(String partition) {
        // Not setting in cache here.
        return inner.getAllKeys(partition);
    }

    @Override
    public void save(String partition, String id, T o) {
        String cacheKey = getCacheKey(partition, id);
        // The cache is updated only after the inner save returns, so a failed write leaves the
        // cache unchanged.
        inner.save(partition, id, o);
        cache.put(cacheKey, new Holder<>(o));
    }

    @Override
    public void upgrade(int version) {
        cache.evictAll();
        inner.upgrade(version);
    }
}
