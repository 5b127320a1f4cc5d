/*
 * A singleton Guava loading cache builds a TimeZone either from an id or from a short name,
 * depending on the key. The same zone can be held twice, once under its id string and once under
 * its short name, and each entry is refreshed or removed only through its own key. invalidateAll
 * clears both kinds.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.calendar.TimeZone;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;

/**
 * Time zones keyed by string: a key with numeric content is a time zone id (CacheManager passes
 * ids as their string form), any other key is a time zone short name. Up to 1000 entries with no
 * time-based expiry.
 */
public class TimeZoneCache implements StringKeyCacheInterface {

    private static final Log log = Log.getLogger(TimeZoneCache.class.getName());

    private static final TimeZoneCache instance = new TimeZoneCache(1000L);

    public static TimeZoneCache getInstance() {
        return instance;
    }

    LoadingCache<String, TimeZone> cache;

    CacheLoader<String, TimeZone> loader = new CacheLoader<String, TimeZone>() {
        @Override
        public TimeZone load(@Nonnull String timeZoneIdOrName) {
            // Example: key "3" builds TimeZone(3), while key "UTC" builds TimeZone("UTC").
            if (CastUtils.isNumberContent(timeZoneIdOrName)) {
                return new TimeZone(CastUtils.getIntegerValue(timeZoneIdOrName));
            }
            return new TimeZone(timeZoneIdOrName);
        }
    };

    private TimeZoneCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    /**
     * Load failures are logged with their cause and rethrown as a ServerException without it.
     */
    public TimeZone get(String key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load TimeZone " + key + " from cache.", e);
            throw new ServerException("Failed to load TimeZone " + key + " from cache.");
        }
    }

    @Override
    public void put(String id) {
        try {
            // Loads synchronously and replaces any entry under this exact key; a failure is
            // wrapped, cause included, in a ServerException.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(String id) {
        // Reloads only this key; a zone also cached under its other key form keeps the old value
        // there.
        cache.refresh(id);
    }

    @Override
    public void remove(String id) {
        cache.invalidate(id);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
