/*
 * Caches, for each entity type id, the ids of the active alerts defined on that type, read from
 * the ALERT table as a list of integers. Entries never expire by time. The cache holds up to
 * 10,000 types and otherwise changes only through refresh, remove, put, invalidateAll or the
 * entity hooks. The hooks react only when the changed record is itself an alert, and then reload
 * the list for the type named in that alert's entityTypeId field.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityAlertCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityAlertCache.class.getName());

    private static final EntityAlertCache instance = new EntityAlertCache(
        10_000L
    );

    LoadingCache<Integer, List<Integer>> cache;

    public static EntityAlertCache getInstance() {
        return instance;
    }

    private EntityAlertCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    CacheLoader<Integer, List<Integer>> loader = new CacheLoader<Integer, List<Integer>>() {
        @Override
        public List<Integer> load(@Nonnull Integer entityTypeId){
            return QueryUtils.select("alertId")
                .from(EntityNameConstants.ALERT)
                .where("isActive=1 and entityTypeId=" + entityTypeId)
                .getIntegerList();
        }
    };

    public List<Integer> get(Integer key) {
        try {
            // An empty alert list is cached as a normal value; only a thrown load error reaches
            // the catch below.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load EntityAlertCache with ID " + key + " from cache.", e);
            throw new ServerException("Failed to load EntityAlertCache with ID " + key + " from cache.");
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
            // Unlike put in the caches that rethrow, a failed load here is only logged, without
            // its cause, and the entry is left unchanged, so the caller gets no signal.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            log.error("Failed to put EntityAlert data with id=" + id + " to cache.");
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // The check uses the changed record's own type, while the refreshed key is the alerted
        // type stored in its entityTypeId field; for example, editing an alert on type 42 reloads
        // key 42.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ALERT)) {
            refresh(entityDTO.getAsInteger("entityTypeId"));
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ALERT)) {
            remove(entityDTO.getAsInteger("entityTypeId"));
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }


}
