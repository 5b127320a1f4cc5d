/*
 * Caches MeasureUnit objects by record id. Each is built by new MeasureUnit(id) on the first get
 * and held at most two hours (7200 s) after writing, with a limit of 10,000 entries. The class is
 * visible only within its package and has one shared instance. Its entity hooks recognise measure
 * unit records by their table name rather than by an entity type id, and use the record's key
 * value as the cache key.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.measureunit.MeasureUnit;

/**
 * Кэш единиц измерений.
 */
class MeasureUnitCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(MeasureUnitCache.class.getName());

    private static final MeasureUnitCache instance = new MeasureUnitCache(10 * 1000L, 7200L);

    LoadingCache<Integer, MeasureUnit> cache;
    CacheLoader<Integer, MeasureUnit> loader = new CacheLoader<Integer, MeasureUnit>() {
        @Override
        public MeasureUnit load(Integer id) throws Exception {
            return new MeasureUnit(id);
        }
    };

    public static MeasureUnitCache getInstance() {
        return instance;
    }

    private MeasureUnitCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    private MeasureUnitCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public MeasureUnit get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load MeasureUnit with ID=" + key + " from cache.", e);
            // The cause is logged but not attached to the thrown exception.
            throw new ServerException("Failed to load MeasureUnit with ID=" + key + " from cache.");
        }
    }

    @Override
    public void refresh(Integer recordId) {
        // If rebuilding throws, Guava logs the error and keeps the old unit; an id that is not
        // cached gets loaded.
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id) {
        try {
            // Calling the loader directly rebuilds the unit synchronously and overwrites the
            // entry; a failure is wrapped in a ServerException that keeps the cause.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // The table name is compared ignoring case, so "R_UNITOFMEASURE" matches as well.
        if("r_unitofmeasure".equalsIgnoreCase(entityDTO.getTableName())) {
            refresh(entityDTO.getKeyValue());
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if("r_unitofmeasure".equalsIgnoreCase(entityDTO.getTableName())) {
            remove(entityDTO.getKeyValue());
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
