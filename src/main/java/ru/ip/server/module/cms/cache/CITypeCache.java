/*
 * Holds one process-wide Guava loading cache of CIType objects, keyed by a tag built from the
 * current workspace id and a CI type id, so the same id in two workspaces gets separate entries.
 * On a miss the loader splits the tag back into workspace id and type id. It reads that citype
 * record through the workspace's entity description and builds a CIType, which also queries that
 * type's parameters. Entries expire five seconds after being written, and at most 1000 are kept.
 * refresh, remove and put act only on the entry for the caller's current workspace.
 */
package ru.ip.server.module.cms.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.CacheUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class CITypeCache {
    private final static Log log = Log.getLogger(CITypeCache.class.getName());

    /**
     * Built eagerly at class load with a 1000-entry limit and a 5-second write expiry, and every
     * caller shares this one instance.
     */
    private static final CITypeCache instance = new CITypeCache(1000L, 5L);

    LoadingCache<String, CIType> cache;
    /**
     * Used by the cache on a miss and called directly by put. keys[0] must be the workspace id and
     * keys[1] the record id, the same order that getTagByKeys is given in this class.
     */
    CacheLoader<String, CIType> loader = new CacheLoader<String, CIType>() {
        @Override
        public CIType load(@Nonnull String ciTypeIdentity) {
            // ключи из tag
            String[] keys = CacheUtils.getKeysByTag(ciTypeIdentity);
            Integer workspaceId = CastUtils.getIntegerValue(keys[0]);
            Integer ciTypeId = CastUtils.getIntegerValue(keys[1]);
            //получим описание таблицы из кеша метаданных
            EntityDescription ciTypeEntityDescription = CacheManager.getInstance().getEntityDescription(workspaceId,
              CIType.CI_TYPE);
            EntityDTO ciTypeDTO = QueryUtils.select().from(ciTypeEntityDescription)
              .whereId(ciTypeId).getRecord();
            return new CIType(ciTypeDTO);
        }
    };

    public static CITypeCache getInstance() {
        return instance;
    }

    private CITypeCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
          .maximumSize(maxSize)
          .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
          .build(loader);
    }

    private CITypeCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    /**
     * Any failure, including a loader exception wrapped by the cache, is logged with its cause. It
     * is rethrown as a ServerException that carries only the message, so callers see no checked
     * exception.
     */
    public CIType get(Integer key) {
        try {
            String ciIdentity = CacheUtils.getTagByKeys(ContextUtils.getWorkspaceId(), key);
            return cache.get(ciIdentity);
        } catch (Exception e) {
            log.error("Failed to load " + "CIType" + " with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load "+ "CIType" + " with ID=" + key + " from cache.");
        }
    }

    public void refresh(Integer recordId) {
        String ciIdentity = CacheUtils.getTagByKeys(ContextUtils.getWorkspaceId(), recordId);
        // Guava reloads the entry through the loader and loads it if absent. If the reload fails,
        // Guava logs the error and keeps the previous value.
        cache.refresh(ciIdentity);
    }

    public void remove(Integer recordId) {
        String ciIdentity = CacheUtils.getTagByKeys(ContextUtils.getWorkspaceId(), recordId);
        cache.invalidate(ciIdentity);
    }

    public void put(Integer recordId) {
        try {
            String ciIdentity = CacheUtils.getTagByKeys(ContextUtils.getWorkspaceId(), recordId);
            // Loads synchronously outside the cache and overwrites any existing entry, which
            // restarts its 5-second expiry. Failures are wrapped in ServerException without being
            // logged.
            cache.put(ciIdentity, loader.load(ciIdentity));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    /**
     * Drops the entries of every workspace, not only the current one.
     */
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
