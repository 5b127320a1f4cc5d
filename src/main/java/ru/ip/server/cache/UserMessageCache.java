/*
 * Caches the message list read from the database for each user ID, keeping up to twenty thousand
 * lists for only ten seconds after each write. That short lifetime bounds how far a cached list
 * can lag behind its last load. Unlike the entity-backed caches it has no entity hooks, so callers
 * refresh, remove or put entries by user ID themselves.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.UserMessageUtils;

public class UserMessageCache {
    private static final Log log = Log.getLogger(UserMessageCache.class.getName());

    private static final UserMessageCache instance = new UserMessageCache(20000l, 10l);

    public static UserMessageCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, List<EntityDTO>> cache;

    CacheLoader<Integer, List<EntityDTO>> loader = new CacheLoader<Integer, List<EntityDTO>>() {
        public List<EntityDTO> load(@Nonnull Integer userId) {
            // If the helper returns null, Guava fails the load, so get would throw instead of
            // caching it.
            return UserMessageUtils.getMessagesFromDB(userId);
        }
    };

    private UserMessageCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public List<EntityDTO> get(Integer userId) {
        try {
            return cache.get(userId);
        } catch (Exception e) {
            log.error("Failed to load UserMessages for userId=" + userId + " from cache.", e);
            throw new ServerException("Failed to load UserMessages for userId=" + userId + " from cache.");
        }
    }

    public void refresh(Integer key) {
        // A null key is rejected with a ServerException before Guava sees it.
        if (key == null) {
            throw new ServerException("ID is null");
        }
        cache.refresh(key);
    }

    public void remove(Integer key) {
        cache.invalidate(key);
    }

    public void put(Integer key) {
        try{
            // Reads the database on the calling thread and replaces the entry, restarting its
            // ten-second lifetime.
            cache.put(key, loader.load(key));
        } catch (Exception e){
            throw new ServerException(e);
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
