/*
 * Caches FieldFormat objects by their record id. Each one is built with new FieldFormat(id) on
 * first access and kept for at most 20 minutes (1200 s) after it was written, with up to 10,000
 * entries. A lookup by short name first maps the name to an id through CacheManager and then uses
 * the same id cache. The entity change hooks react only to records of the FIELDFORMAT type and use
 * the record's key value as the cache key.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Кэш форматов поля.
 */
public class FieldFormatCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(FieldFormatCache.class.getName());

    private static final FieldFormatCache instance = new FieldFormatCache(10 * 1000L, 1200L);

    LoadingCache<Integer, FieldFormat> cache;
    CacheLoader<Integer, FieldFormat> loader = new CacheLoader<Integer, FieldFormat>() {
        @Override
        public FieldFormat load(@Nonnull Integer id) {
            return new FieldFormat(id);
        }
    };

    public static FieldFormatCache getInstance() {
        return instance;
    }

    private FieldFormatCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public FieldFormat get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load FieldFormat with ID=" + key + " from cache.", e);
            // This reports a NotFoundException and appends the root cause message, so callers see
            // why the format could not be built.
            throw new NotFoundException("Failed to load FieldFormat with ID=" + key + " from cache: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    public FieldFormat get(String shortName) {
        // The short name is resolved to an id on every call, and the result goes through
        // get(Integer), so both lookup paths share one entry per id.
        return get(CacheManager.getInstance().getEntityIdByShortName(EntityNameConstants.FIELDFORMAT, shortName));
    }

    @Override
    public void refresh(Integer recordId) {
        // Guava throws NullPointerException for a null key, so a null id, such as an entity
        // without a key value, is ignored here.
        if (recordId == null) {
            return;
        }
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id) {
        // Builds the format directly, so a constructor failure propagates unwrapped instead of as
        // a ServerException.
        cache.put(id, new FieldFormat(id));
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.FIELDFORMAT)) {
            refresh(entityDTO.getKeyValue());
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.FIELDFORMAT)) {
            remove(entityDTO.getKeyValue());
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
