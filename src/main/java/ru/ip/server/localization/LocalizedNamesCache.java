/*
 * Keeps LocalizedName records in an in-memory Guava cache keyed by short name, loading each miss
 * from the database through LocalizedName.getLocalizedNameByShortName. Up to 100,000 entries are
 * held, and each expires 300 seconds after loading. Database edits therefore show within five
 * minutes unless remove or invalidateAll evicts the key sooner. Absent records are cached as
 * LocalizedName.EMPTY as well.
 */
package ru.ip.server.localization;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.LocalizedNameSystemLogic;

public class LocalizedNamesCache {
    private static final Log log = Log.getLogger(LocalizedNamesCache.class.getName());

    private static final LocalizedNamesCache instance = new LocalizedNamesCache(100_000L, 300L);

    LoadingCache<String, LocalizedName> cache;
    CacheLoader<String, LocalizedName> loader = new CacheLoader<String, LocalizedName>() {
        @Override
        public LocalizedName load(@Nonnull String shortName) {
            return LocalizedName.getLocalizedNameByShortName(shortName);
        }
    };

    public static LocalizedNamesCache getInstance() {
        return instance;
    }

    private LocalizedNamesCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * A loader failure is logged and EMPTY is returned without being stored, so the next call for
     * that key queries the database again.
     */
    public LocalizedName get(String localizedShortName) {
        try {
            return cache.get(localizedShortName);
        } catch (Exception e) {
            log.error("Failed to load localizedShortName=" + localizedShortName, e);
            return LocalizedName.EMPTY;
        }
    }

    public LocalizedName get(String localization, LocalizedTableName tableName, String internalName) {
        return get(LocalizedNameSystemLogic.generateShortName(localization, tableName, internalName));
    }

    /**
     * Only this key is dropped; the next get reloads it from the database.
     */
    public void remove(String localizedShortName) {
        log.info("remove LocalizedNamesCache for localizedShortName=" + localizedShortName);
        cache.invalidate(localizedShortName);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

}
