/*
 * Caches entity field records as EntityDTO objects keyed by record id, loaded with
 * QueryUtils.getRecordById from the entity field table. It holds up to 100000 entries, each
 * expiring 1200 seconds after it is written. A field can also be fetched by short name, which
 * CacheManager first resolves to an id. refreshByEntity stores the DTO it is given directly
 * instead of reloading, so a saved record is visible at once.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityFieldCache
        implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityFieldCache.class.getName());
    private static final EntityFieldCache instance = new EntityFieldCache(100000L, 1200L);

    LoadingCache<Integer, EntityDTO> cache = null;
    CacheLoader<Integer, EntityDTO> loader = new CacheLoader<Integer, EntityDTO>() {
        @Override
        public EntityDTO load(@Nonnull Integer recordId) {
            return QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, recordId);
        }
    };

    public static EntityFieldCache getInstance() {
        return instance;
    }

    private EntityFieldCache(Long maxSize, Long seconds) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(seconds, TimeUnit.SECONDS).build(loader);
    }

    public EntityDTO get(String shortName) {
        // The short name is resolved to a record id through CacheManager, and the result is then
        // read by id.
        return get(CacheManager.getInstance().getEntityIdByShortName("ENTITYFIELD", shortName));
    }

    public EntityDTO get(Integer key) {
        try {
            return (EntityDTO) cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load EntityFieldDTO with ID " + key + " from cache.", e);
            // The cause is logged here but not attached to the thrown ServerException.
            throw new ServerException("Failed to load EntityFieldDTO with ID " + key + " from cache.");
        }
    }

    @Override
    public void refresh(Integer recordId) {
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id) {
        try {
            // Loads synchronously and overwrites any entry, which restarts its 1200-second expiry.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Only DTOs of the entity field type are stored; the cache holds the caller's object
        // itself, so later changes to it show in the cache.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYFIELD)) {
            cache.put(entityDTO.getKeyValue(), entityDTO);
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ENTITYFIELD)) {
            // The entry is found by the DTO's key value, which has to match the record id the
            // loader was called with.
            remove(entityDTO.getKeyValue());
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
