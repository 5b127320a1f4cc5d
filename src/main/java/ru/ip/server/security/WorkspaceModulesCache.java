/*
 * Memoizes each workspace's license module list in one shared Guava loading cache. The cache holds
 * up to 10000 workspaces, each entry expiring 3600 seconds after it was written, and
 * WorkspaceModuleLoader fills misses. Callers use getInstance to read, reload, drop or eagerly
 * load entries.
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

class WorkspaceModulesCache {

    private static final String LOAD_EXCEPTION = "Failed to load workspace modules for workspaceId=%s";
    private static final Log log = Log.getLogger(WorkspaceModulesCache.class.getName());
    private static final WorkspaceModulesCache instance = new WorkspaceModulesCache(10000L, 3600L);
    LoadingCache<Integer, List<LicenseModule>> cache;

    /**
     * Field initializers run before the constructor body, so loader is already set when the
     * constructor passes it to build.
     */
    CacheLoader<Integer, List<LicenseModule>> loader = new CacheLoader<Integer, List<LicenseModule>>() {
        @Override
        public List<LicenseModule> load(@Nonnull Integer workspaceId) {
            return WorkspaceModuleLoader.getWorkspaceModules(workspaceId);
        }
    };

    public static WorkspaceModulesCache getInstance() {
        return instance;
    }

    private WorkspaceModulesCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * The log keeps the cause, but the thrown ServerException carries only the workspace message.
     */
    public List<LicenseModule> get(Integer workspaceId) {
        try {
            return cache.get(workspaceId);
        } catch (Exception e) {
            log.error(String.format(LOAD_EXCEPTION, workspaceId), e);
            throw new ServerException(String.format(LOAD_EXCEPTION, workspaceId));
        }
    }

    /**
     * Per Guava, a failed reload here is logged and swallowed, and the previous value is kept.
     */
    public void refresh(Integer workspaceId) {
        cache.refresh(workspaceId);
    }

    public void remove(Integer workspaceId) {
        cache.invalidate(workspaceId);
    }

    /**
     * Loads on the calling thread and replaces any existing entry. Unlike refresh, a failure is
     * thrown, as a ServerException wrapping the cause.
     */
    public void put(Integer workspaceId) {
        try {
            cache.put(workspaceId, loader.load(workspaceId));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
