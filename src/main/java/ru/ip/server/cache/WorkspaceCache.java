/*
 * Caches Workspace records by workspace ID in one shared Guava cache of up to ten thousand entries
 * with no time-based expiry. A miss reads the record through the workspace DAO. The two-argument
 * put stores a ready Workspace without touching the database. The entity hooks match the entity
 * type Workspace and refresh or drop the entry for its key.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.database.DBFactory;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class WorkspaceCache implements EntityCacheInterface, IntegerKeyCacheInterface {
    private static final Log log = Log.getLogger(WorkspaceCache.class.getName());

    private static final WorkspaceCache instance = new WorkspaceCache(10000l);

    public static WorkspaceCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, Workspace> cache;

    CacheLoader<Integer, Workspace> loader = new CacheLoader<Integer, Workspace>() {
        public Workspace load(@Nonnull Integer workspaceId) {
            try {
                // If the DAO returns null, Guava fails the load, so get then throws instead of
                // caching null.
                return DBFactory.getInstance().getWorkspaceDAO().getRecordByID(Workspace.class, workspaceId);
            } catch (Exception e) {
                // The stack trace is printed and the same exception is rethrown, so Guava still
                // sees the load fail.
                ExceptionUtils.printStackTrace(e);
                throw e;
            }
        }
    };

    private WorkspaceCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public Workspace get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load Workspace with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Workspace with ID=" + key + " from cache.");
        }
    }

    /**
     * Stores the given object as is, with no check that its ID matches the key; a null ws makes
     * Guava throw NullPointerException.
     */
    public void put(Integer workspaceId, Workspace ws) {
        cache.put(workspaceId, ws);
    }

    public void refresh(Integer recordId) {
        // With no expiry, a changed workspace stays stale until it is refreshed, removed, put
        // again or evicted for size.
        cache.refresh(recordId);
    }

    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    public void put(Integer id) {
        try{
            // The DAO read runs on the calling thread; a failure becomes a ServerException and
            // leaves any old entry in place.
            cache.put(id, loader.load(id));
        } catch (Exception e){
            throw new ServerException(e);
        }
    }

    /* Обновление для EntityDTO */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // The type is matched against the literal name Workspace, and the DTO key value is used as
        // the workspace ID.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), "Workspace")) {
            refresh(entityDTO.getKeyValue());
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), "Workspace")) {
            remove(entityDTO.getKeyValue());
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
