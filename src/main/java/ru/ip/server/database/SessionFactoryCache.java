/*
 * A singleton Guava LoadingCache from workspace id to WorkspaceSessionFactory. Missing entries are
 * built on demand from CacheManager's workspace. Entries are evicted beyond 500 or after
 * dbInactiveSessionTimeout seconds without access. The removal listener closes each factory that
 * leaves the cache for any reason, including replacement by put. Lookup failures become
 * ServerException, while refresh reconfigures an entry in place and only logs failures.
 */
package ru.ip.server.database;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Cache of workspaceId --> WorkspaceSessionFactory
 */
public class SessionFactoryCache {

    private static final Log log = Log.getLogger(SessionFactoryCache.class.getName());

    /**
     * Created during class initialisation, so the inactivity timeout is read once and later
     * changes to it have no effect.
     */
    private static final SessionFactoryCache instance =
            new SessionFactoryCache(500L, SystemProperties.getInstance().getDbInactiveSessionTimeout());

    public static SessionFactoryCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, WorkspaceSessionFactory> cache;

    /**
     * loader and removalListener are instance field initializers, so they are set before either
     * constructor body passes them to the builder.
     */
    CacheLoader<Integer, WorkspaceSessionFactory> loader = new CacheLoader<Integer, WorkspaceSessionFactory>() {

        @Override
        public WorkspaceSessionFactory load(@Nonnull Integer workspaceId) {
            return new WorkspaceSessionFactory(CacheManager.getInstance().getWorkspace(workspaceId));
        }
    };

    /**
     * Fires on every removal cause (size, expiry, invalidation, replacement), so any factory no
     * longer in the cache is closed. Guava runs it during cache maintenance on the calling thread.
     */
    RemovalListener<Integer, WorkspaceSessionFactory> removalListener = removal -> {
        log.warn("Removing WorkspaceSessionFactory for workspace=" + removal.getKey() + " from SessionFactoryCache");
        WorkspaceSessionFactory wsSessionFactory = removal.getValue();
        wsSessionFactory.close();
    };

    private SessionFactoryCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder
                .newBuilder()
                .maximumSize(maxSize)
                .expireAfterAccess(expirationInterval, TimeUnit.SECONDS)
                .removalListener(removalListener)
                .build(loader);
        log.info("SessionFactoryCache has been initialized with size=" + maxSize + " and expireAfterAccess=" + expirationInterval + " seconds");
    }

    /**
     * Same as the main constructor but bounded by size only, with no expiry.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    private SessionFactoryCache(Long maxSize) {
        this.cache = CacheBuilder
                .newBuilder()
                .maximumSize(maxSize)
                .removalListener(removalListener)
                .build(loader);
    }

    /**
     * Either returns the cached or freshly loaded factory or throws. The ServerException keeps
     * only the key in its message, not the load failure's cause.
     */
    public WorkspaceSessionFactory get(Integer key) {
        try {
            return this.cache.get(key);
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw new ServerException("SessionFactory could not be configured for workspace with ID=" + key);
        }
    }

    public void put(Integer workspaceId, WorkspaceSessionFactory sessionFactory) {
        this.cache.put(workspaceId, sessionFactory);
    }

    public void refresh(Integer workspaceId) {
        try {
            // get loads the entry when it is absent, so refreshing an uncached workspace first
            // builds its factory and then reconfigures it.
            WorkspaceSessionFactory workspaceSessionFactory = this.cache.get(workspaceId);
            workspaceSessionFactory.reConfigureSessionFactory();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            log.error("SessionFactory reconfiguration for workspace " + workspaceId + " failed: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    public void remove(Integer key) {
        this.cache.invalidate(key);
    }

    public void invalidateAll() {
        // cleanUp runs pending maintenance at once, so the listeners close the factories now
        // rather than on later cache activity.
        this.cache.invalidateAll();
        this.cleanUp();
    }

    public void cleanUp() {
        this.cache.cleanUp();
    }

    public boolean isPresent(Integer workspaceId) {
        // Reads the map view, so it never triggers loading of a missing workspace.
        return this.cache.asMap().containsKey(workspaceId);
    }

}
