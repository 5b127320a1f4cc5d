/*
 * Caches each role's license modules in a Guava LoadingCache of up to 10000 roles, and each entry
 * expires one hour after it was written. A miss loads through RoleModuleLoader. get turns any load
 * failure into a ServerException. refresh, remove, put and invalidateAll let callers reload or
 * drop entries after a role changes.
 */
package ru.ip.server.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

class RoleModulesCache {
    private static final Log log = Log.getLogger(RoleModulesCache.class.getName());

    /**
     * Created during class initialization with a maximum of 10000 entries and an expiry of 3600
     * seconds.
     */
    private static final RoleModulesCache instance = new RoleModulesCache(10000L, 3600L);

    LoadingCache<Integer, List<LicenseModule>> cache;

    /**
     * Instance field initializers run before the constructor body, so build(loader) receives this
     * loader rather than null.
     */
    CacheLoader<Integer, List<LicenseModule>> loader = new CacheLoader<Integer, List<LicenseModule>>() {
        @Override
        public List<LicenseModule> load(@Nonnull final Integer roleId) {
            return RoleModuleLoader.getRoleModules(roleId);
        }
    };

    public static RoleModulesCache getInstance() {
        return instance;
    }

    private RoleModulesCache(final Long maxSize, final Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public List<LicenseModule> get(final Integer roleId) {
        try {
            return cache.get(roleId);
        } catch (Exception e) {
            log.error("Failed to load Role with ID=" + roleId + " from cache.", e);
            // The cause is logged here but is not attached to the thrown exception.
            throw new ServerException("Failed to load Role with ID=" + roleId + " from cache.");
        }
    }

    public void refresh(final Integer roleId) {
        // Guava reloads the entry and keeps the old value if that load fails; a role that is not
        // cached is simply loaded.
        cache.refresh(roleId);
    }

    public void remove(final Integer roleId) {
        cache.invalidate(roleId);
    }

    public void put(final Integer roleId) {
        try {
            // Loads on the calling thread and replaces any cached value for the role.
            cache.put(roleId, loader.load(roleId));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
