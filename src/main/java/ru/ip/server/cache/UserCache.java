/*
 * Holds User objects by user ID in one shared Guava cache of up to twenty thousand entries, each
 * expiring one hour after it was written. A miss builds a new User from the ID alone. put forces
 * an immediate rebuild, and the entity hooks refresh or drop the entry when a USER entity changes.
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
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;

public class UserCache implements EntityCacheInterface, IntegerKeyCacheInterface {
    private static final Log log = Log.getLogger(UserCache.class.getName());

    private static final UserCache instance = new UserCache(20000l, 3600l);

    public static UserCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, User> cache;

    CacheLoader<Integer, User> loader = new CacheLoader<Integer, User>() {
        public User load(@Nonnull Integer userId) {
            return new User(userId);
        }
    };

    private UserCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * Load failures come out of Guava wrapped; the original is logged and a ServerException naming
     * the ID is thrown instead.
     */
    public User get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load User with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load User with ID=" + key + " from cache.");
        }
    }

    @Override
    public void refresh(Integer recordId) {
        // With Guava's default reload the User is rebuilt on the calling thread; on failure the
        // old User is kept and served until it expires.
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    public void put(Integer id) {
        try{
            // Unlike refresh, a failure here reaches the caller as a ServerException, and because
            // load throws before put, the previous entry stays untouched.
            cache.put(id, loader.load(id));
        } catch (Exception e){
            throw new ServerException(e);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // The DTO key value is used as the user ID, matching this cache's key.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
            refresh(entityDTO.getKeyValue());
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
            remove(entityDTO.getKeyValue());
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
