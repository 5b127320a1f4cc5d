/*
 * Keeps lookup-field values in a process-wide Guava cache with a size limit, reached through one
 * static instance. A miss in get returns null, and cache exceptions are rethrown as
 * ServerException.
 */
package ru.ip.server.support.transport;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

/**
 *
 * Кэш значений lookup-полей
 *
 */
class LookupValuesCache {

    private static final Log log = Log.getLogger(LookupValuesCache.class.getName());

    /**
     * Guava evicts entries once the cache nears 10000 entries, so get may return null for a key
     * that was put earlier.
     */
    private static final LookupValuesCache instance = new LookupValuesCache(10000L);

    Cache<String, Object> cache;
    
    public static LookupValuesCache getInstance() {
        return instance;
    }
    
    private LookupValuesCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build();
    }

    public Object get(String key) {
        try {
            return cache.getIfPresent(key);
        } catch (Exception e) {
            log.error("Failed to load LookupValuesCache not found for key=" + key + ".", e);
            throw new ServerException("Failed to load LookupValuesCache not found for key=" + key + ".");
        }
    }
    
    public void remove(String key) {
        cache.invalidate(key);
    }

    /**
     * Guava rejects a null id or value with NullPointerException, which is rethrown wrapped in
     * ServerException.
     */
    public void put(String id, Object value) {
        try {
            cache.put(id, value);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
    
}
