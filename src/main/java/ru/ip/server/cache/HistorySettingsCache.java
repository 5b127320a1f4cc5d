/*
 * Holds HistorySettings for each entity type id, built by new HistorySettings(id) on the first get
 * and kept up to ten minutes (600 s) after writing, with at most 10,000 entries. The entity hooks
 * route changes to entity type records and to entity field records here. Both kinds of record
 * identify the affected type through their entityTypeId field, and the hooks reload or drop that
 * type's settings. put(key, value) lets a caller store settings it has already built, skipping the
 * constructor.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.audit.HistorySettings;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Кэш настроек сохранения состояния сущностей по typeid
 */
public class HistorySettingsCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(HistorySettingsCache.class.getName());

    private static final HistorySettingsCache instance = new HistorySettingsCache(10 * 1000L, 600L);

    LoadingCache<Integer, HistorySettings> cache;
    CacheLoader<Integer, HistorySettings> loader = new CacheLoader<Integer, HistorySettings>() {
        @Override
        public HistorySettings load(Integer id) throws Exception {
            return new HistorySettings(id);
        }
    };

    public static HistorySettingsCache getInstance() {
        return instance;
    }

    private HistorySettingsCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    private HistorySettingsCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public HistorySettings get(Integer key) {
        try {
           return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load HistorySettings with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load HistorySettings with ID=" + key + " from cache.");
        }
    }

    @Override
    public void put(Integer key) {
        // Builds the settings synchronously and replaces any cached value; a constructor failure
        // propagates unwrapped.
        HistorySettings as = new HistorySettings(key);
        cache.put(key, as);
    }

    public void put(Integer key, HistorySettings value) {
        cache.put(key,value);
    }

    @Override
    public void refresh(Integer key) {
        cache.refresh(key);
    }

    @Override
    public void remove(Integer key) {
        cache.invalidate(key);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getEntityTypeId();
        // Only active, non-abstract types are refreshed, and a null isAbstract counts as false.
        // Edits to inactive or abstract types leave any cached settings in place until they expire
        // or are removed.
        if(CommonUtils.isSame(entityTypeId, EntityNameConstants.ENTITYTYPE) && entityDTO.isActive() && !entityDTO.getAsBooleanNullSub("isAbstract",false)) {
            refresh(entityDTO.getAsInteger("entityTypeId"));
        } else if(CommonUtils.isSame(entityTypeId,EntityNameConstants.ENTITYFIELD)) {
            // For a field record, entityTypeId names the owning type, and the count asks the
            // database whether that type is active and not abstract. Example: a field of type 42
            // reloads entry 42 only if a row with entityTypeId=42, isActive=1 and isAbstract=0
            // exists.
            Integer cnt = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("entityTypeId=" + entityDTO.getAsInteger("entityTypeId") +" and isActive=1 and isAbstract=0").getCount();
            if(cnt > 0) {
                refresh(entityDTO.getAsInteger("entityTypeId"));
            }
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getEntityTypeId();
        if(CommonUtils.isSame(entityTypeId, EntityNameConstants.ENTITYTYPE)) {
            // Deleting a type drops its entry, so the next get rebuilds it from whatever the
            // database then holds.
            remove(entityDTO.getAsInteger("entityTypeId"));
        } else if(CommonUtils.isSame(entityTypeId,EntityNameConstants.ENTITYFIELD)) {
            // Deleting a field reloads the owning type's settings instead of dropping them. Unlike
            // refreshByEntity, this skips the active/abstract check, and Guava's refresh also
            // loads the type if it was not cached.
            refresh(entityDTO.getAsInteger("entityTypeId"));
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
