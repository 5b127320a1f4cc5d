/*
 * Caches EntityConstraintDescription objects keyed by constraint id, creating each with new
 * EntityConstraintDescription(id) on a miss. Entries expire 600 seconds after writing, and the
 * cache holds up to 10,000 constraints. A change to a constraint record or to one of its
 * constraint entry records triggers, through the EntityCacheInterface hooks, a refresh or removal
 * for the ENTITYCONSTRAINTID that record carries. An edit to any entry therefore rebuilds the
 * whole description of its constraint.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.table.EntityConstraintDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public class EntityConstraintDescriptionCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityConstraintDescriptionCache.class.getName());

    private static final EntityConstraintDescriptionCache instance = new EntityConstraintDescriptionCache(
            10_000L,
            600L
    );

    LoadingCache<Integer, EntityConstraintDescription> cache;

    public static EntityConstraintDescriptionCache getInstance() {
        return instance;
    }

    private EntityConstraintDescriptionCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
    }

    CacheLoader<Integer, EntityConstraintDescription> loader = new CacheLoader<Integer, EntityConstraintDescription>() {
        @Override
        public EntityConstraintDescription load(@Nonnull Integer id){
            // Whatever the constructor throws reaches get, which rethrows it as ServerException;
            // put wraps it the same way.
            return new EntityConstraintDescription(id);
        }
    };

    public EntityConstraintDescription get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load EntityConstraintDescription with ID " + key + " from cache.", e);
            // Only the message is passed on; the original cause appears in the log entry above.
            throw new ServerException("Failed to load EntityConstraintDescription with ID " + key + " from cache.");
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
            // The description is built at once on the calling thread and stored, overwriting any
            // cached one for the same id.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getEntityTypeId();
        if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ENTITYCONSTRAINT)
                || CommonUtils.isSame(entityTypeId, EntityNameConstants.ENTITYCONSTRAINTENTRY)) {
            // Both record kinds are read through the same ENTITYCONSTRAINTID field, so constraint
            // 7 and each of its entries map to key 7.
            refresh(entityDTO.getAsInteger("ENTITYCONSTRAINTID"));
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getEntityTypeId();
        if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ENTITYCONSTRAINT)
            || CommonUtils.isSame(entityTypeId, EntityNameConstants.ENTITYCONSTRAINTENTRY)) {
            // Dropping the entry means the next get rebuilds it from scratch, unlike refresh,
            // which keeps the old description while reloading.
            remove(entityDTO.getAsInteger("ENTITYCONSTRAINTID"));
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
