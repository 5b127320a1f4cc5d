/*
 * Caches, for each display and user pair, whether the user is subscribed to the display, as
 * answered by DisplayUserSubscriptionUtils.isSubscribed. CacheUtils.getTagByKeys joins the two
 * integer ids into one string tag. On a miss the loader splits the tag again with
 * CacheUtils.getKeysByTag and parses both parts as integers, so the two helpers must keep the same
 * order. Entries expire 300 seconds after they are written. They are also refreshed or dropped
 * when a DisplayUserSettings entity changes, through the EntityCacheInterface hooks. The single
 * shared instance is reached through getInstance.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.DisplayUserSubscriptionUtils;

class DisplayUserSubscriptionCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(DisplayUserSubscriptionCache.class.getName());

    /**
     * The cache holds at most one million pairs, and the constructor reads the 300 as seconds.
     */
    private static final DisplayUserSubscriptionCache instance = new DisplayUserSubscriptionCache(
            1_000_000L,
            300L
    );

    LoadingCache<String, Boolean> cache;

    public static DisplayUserSubscriptionCache getInstance() {
        return instance;
    }

    private DisplayUserSubscriptionCache(Long maxSize, Long expirationInterval) {
        // The loader field is initialised before this constructor body runs, even though it is
        // declared below, so build receives a non-null loader.
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
    }

    private DisplayUserSubscriptionCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    CacheLoader<String, Boolean> loader = new CacheLoader<String, Boolean>() {
        @Override
        public Boolean load(String accessTag) throws Exception {
            String[] keys = CacheUtils.getKeysByTag(accessTag);
            Integer displayId = Integer.parseInt(keys[0]);
            Integer userId = Integer.parseInt(keys[1]);
            // Guava rejects a null loader result, so a null from isSubscribed makes get fail with
            // ServerException instead of caching null.
            return DisplayUserSubscriptionUtils.isSubscribed(displayId, userId);
        }
    };

    /**
     * Any load failure, including a non-numeric tag part, is logged with its cause and rethrown as
     * ServerException without the cause attached.
     */
    public Boolean get(Integer displayId, Integer userId) {
        try {
            return cache.get(CacheUtils.getTagByKeys(displayId, userId));
        } catch (Exception e) {
            log.error("Failed to load DisplayUserSubscription with ID " + CacheUtils.getTagByKeys(displayId, userId) + " from cache.", e);
            throw new ServerException("Failed to load DisplayUserSubscription with ID " + CacheUtils.getTagByKeys(displayId, userId) + " from cache.");
        }
    }

    public void refresh(Integer displayId, Integer userId) {
        log.info("refresh DisplayUserSubscription for displayId=" + displayId + ", userId=" + userId);
        // Guava reloads the value for the tag and loads it even if it is absent; if the reload
        // throws, the previous value is kept and the error is logged, not propagated.
        cache.refresh(CacheUtils.getTagByKeys(displayId, userId));
    }

    public void remove(Integer displayId, Integer userId) {
        cache.invalidate(CacheUtils.getTagByKeys(displayId, userId));
    }

    @Override
    public void put(String id) {
        try {
            // The value is loaded directly through the loader, bypassing the cache's own loading,
            // and then stored; any failure is wrapped in ServerException.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(String id) {
        cache.refresh(id);
    }

    @Override
    public void remove(String id) {
        cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Only changes to the DisplayUserSettings table matter here, matched case-insensitively;
        // all other entities are ignored.
        if ("DisplayUserSettings".equalsIgnoreCase(entityDTO.getTableName())) {
            refresh(entityDTO.getAsInteger("displayId"), entityDTO.getAsInteger("userId"));
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if ("DisplayUserSettings".equalsIgnoreCase(entityDTO.getTableName())) {
            remove(entityDTO.getAsInteger("displayId"), entityDTO.getAsInteger("userId"));
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
