/*
 * Caches EntityAccess objects for each entity type and user pair, building each with new
 * EntityAccess(entityTypeId, userId) on first request or after the entry expires, 600 seconds
 * after writing. CacheUtils.getTagByKeys joins the two ids into a string tag, and the loader
 * splits it again with CacheUtils.getKeysByTag and parses both parts as integers. There are no
 * entity change hooks here, so stale access goes away only by expiry or when callers use remove,
 * refresh or invalidateAll.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.access.EntityAccess;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class EntityAccessCache {

    private static final Log log = Log.getLogger(EntityAccessCache.class.getName());

    private static final EntityAccessCache instance = new EntityAccessCache(
            1_000_000L,
            600L
    );

    LoadingCache<String, EntityAccess> cache;

    public static EntityAccessCache getInstance() {
        return instance;
    }

    private EntityAccessCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
    }

    private EntityAccessCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    CacheLoader<String,EntityAccess> loader = new CacheLoader<String, EntityAccess>() {
        @Override
        public EntityAccess load(@Nonnull String accessTag) {
            String[] keys = CacheUtils.getKeysByTag(accessTag);
            Integer entityTypeId = Integer.parseInt(keys[0]);
            Integer userId = Integer.parseInt(keys[1]);
            // Any exception from parsing or from the EntityAccess constructor reaches get, which
            // rethrows it as ServerException.
            return new EntityAccess(entityTypeId, userId);
        }
    };

    public EntityAccess get(Integer entityTypeId, Integer userId) {
        try {
            return cache.get(CacheUtils.getTagByKeys(entityTypeId, userId));
        } catch (Exception e) {
            log.error("Failed to load EntityAccess not found for entityTypeId=" + entityTypeId + " and userId=" + userId + " from cache.", e);
            // The cause is logged on the line above but is not carried in the thrown
            // ServerException.
            throw new ServerException("Failed to load EntityAccess not found for entityTypeId=" + entityTypeId + " and userId=" + userId + " from cache.");
        }
    }

    public void remove(Integer entityTypeId, Integer userId) {
        log.info("remove EntityAccessCache for entityTypeId=" + entityTypeId + ", updated_by_id=" + userId);
        cache.invalidate(CacheUtils.getTagByKeys(entityTypeId, userId));
    }

    public void put(String id) {
        try {
            // This bypasses the cache's loading path: the value is built immediately and stored,
            // replacing any existing entry for the tag.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void refresh(String id) {
        cache.refresh(id);
    }

    public void remove(String id) {
        cache.invalidate(id);
    }

    public void refresh(Integer entityTypeId, Integer userId) {
        // Unlike remove, refresh keeps serving the old value during the reload and keeps it if the
        // reload fails.
        cache.refresh(CacheUtils.getTagByKeys(entityTypeId, userId));
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
