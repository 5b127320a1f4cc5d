/*
 * Caches, for each entity type id, the list of active EntityAccessEntry records built from the
 * ENTITYACCESSMAP table. A miss runs one query filtered by isActive=1 and the type id, then maps
 * each returned record through the EntityAccessEntry constructor. No time expiry is set. An entry
 * stays until size eviction beyond 10,000 types or an explicit refresh, remove or invalidateAll,
 * which the EntityCacheInterface hooks trigger when entities change.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityAccessEntry;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class EntityAccessEntriesCache implements EntityCacheInterface {

    private static final Log log = Log.getLogger(EntityAccessEntriesCache.class.getName());

    private static final EntityAccessEntriesCache instance = new EntityAccessEntriesCache(
            10_000L
    );

    LoadingCache<Integer, List<EntityAccessEntry>> cache;

    public static EntityAccessEntriesCache getInstance() {
        return instance;
    }

    private EntityAccessEntriesCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    CacheLoader<Integer, List<EntityAccessEntry>> loader = new CacheLoader<Integer, List<EntityAccessEntry>>() {
        @Override
        public List<EntityAccessEntry> load(@Nonnull Integer entityTypeId) {
            // The type id is bound as the named parameter _et_id rather than written into the
            // where text.
            List<EntityDTO> accessMaps = QueryUtils.select()
                    .from(EntityNameConstants.ENTITYACCESSMAP)
                    .where("isActive=1 and entityTypeId=:_et_id")
                    .bind("_et_id", entityTypeId)
                    .getRecordList();
            // An empty query result gives an empty list, which is cached like any other value, so
            // types without access maps do not query again on each get.
            return accessMaps.stream().map(EntityAccessEntry::new).collect(Collectors.toList());
        }
    };

    public List<EntityAccessEntry> get(Integer key) {
        try {
            // Load failures are logged with their cause and rethrown as ServerException without
            // it.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load EntityAccessEntriesCache with ID " + key + " from cache.", e);
            throw new ServerException("Failed to load EntityAccessEntriesCache with ID " + key + " from cache.");
        }
    }

    public void refresh(Integer entityTypeId) {
        cache.refresh(entityTypeId);
    }

    public void remove(Integer entityTypeId) {
        cache.invalidate(entityTypeId);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // The hook does not check which table the entity belongs to: it reads the entityTypeId
        // field of any changed record and reloads that type's list.
        refresh(entityDTO.getAsInteger("entityTypeId"));
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        remove(entityDTO.getAsInteger("entityTypeId"));
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
