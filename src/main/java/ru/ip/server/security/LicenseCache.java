/*
 * Tracks which user ids hold a license for each module name, one HashSet per module. The loader
 * supplies an empty set for a module not yet seen, the cache has no expiry, and it holds at most
 * 1000 modules. consumeLicense and releaseLicense upper-case the module name, so "crm" and "CRM"
 * share one set. ActiveSessionCache calls releaseLicense for each module a session consumed when
 * that session leaves its cache.
 */
package ru.ip.server.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class LicenseCache {

    public static final String LOGIN ="LOGIN";
    private static final Log log = Log.getLogger(LicenseCache.class);

    private static final LicenseCache instance = new LicenseCache(1000L);

    /**
     * consumeLicense and releaseLicense write under upper-cased names, but get, refresh and remove
     * use the name as given, so get("crm") reaches a different, newly created set.
     */
    LoadingCache<String, HashSet<Integer>> cache;

    /**
     * Because of this loader, get never returns null, and a lookup alone adds an entry for the
     * module.
     */
    CacheLoader<String, HashSet<Integer>> loader = new CacheLoader<String, HashSet<Integer>>() {
        @Override
        public HashSet<Integer> load(@Nonnull String moduleName) {
            return new HashSet<>();
        }
    };

    public static synchronized LicenseCache getInstance() {
        return instance;
    }

    private LicenseCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public HashSet<Integer> get(String moduleName) {
        try {
            return cache.get(moduleName);
        } catch (ExecutionException e) {
            log.error("Failed to get LicenseCache for " + moduleName, e);
            throw new ServerException("Failed to get LicenseCache for " + moduleName);
        }
    }

    public void refresh(String moduleName) {
        // Guava reloads by calling load, so the module gets a fresh empty set and every recorded
        // holder is dropped.
        cache.refresh(moduleName);
    }

    public void remove(String moduleName) {
        cache.invalidate(moduleName);
    }

    public int getSize() {
        return Math.toIntExact(cache.size());
    }

    /**
     * Adding an id that is already present changes nothing, so consuming twice and releasing once
     * leaves the user without the license.
     */
    public void consumeLicense(@NotNull String moduleName, @NotNull Integer userId) {
        Objects.requireNonNull(moduleName, "Module Name can't be null");
        Objects.requireNonNull(userId, "userId can't be null");
        moduleName = moduleName.toUpperCase();
        get(moduleName).add(userId);
    }

    /**
     * Releasing for a module never seen first creates its empty set, then removes nothing.
     */
    public void releaseLicense(@NotNull String moduleName, @NotNull Integer userId) {
        Objects.requireNonNull(moduleName, "Module Name can't be null");
        Objects.requireNonNull(userId, "userId can't be null");
        moduleName = moduleName.toUpperCase();
        get(moduleName).remove(userId);
    }

    public Map<String, HashSet<Integer>> asMap() {
        // A live view: the sets in it are the same objects that consumeLicense and releaseLicense
        // change.
        return cache.asMap();
    }

}
