/*
 * Shares UserTopic lookups across the process through a Guava LoadingCache that loads missing
 * users with UserTopic.getByUserId. The refresh, remove and invalidateAll methods reload or drop
 * entries so the next get reads the table again.
 */
package ru.ip.server.integration.kafka;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

class UserTopicCache {

    private static final Log log = Log.getLogger(UserTopicCache.class.getName());
    /**
     * Keeps at most 1000 users, and each entry expires 60 seconds after it was written.
     */
    private static final UserTopicCache instance = new UserTopicCache(1000L, 60L);

    LoadingCache<Integer, UserTopic> cache;

    /**
     * Field initialisers run before the constructor body, so this loader is already set when
     * build(loader) is called.
     */
    CacheLoader<Integer, UserTopic> loader = new CacheLoader<Integer, UserTopic>() {

        @Override
        public UserTopic load(@Nonnull Integer userId) {
            return UserTopic.getByUserId(userId);
        }
    };

    public static UserTopicCache getInstance() {
        return instance;
    }

    private UserTopicCache(Long maxSize, Long expirationInterval) {

        this.cache =  CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * Any load failure is logged with its cause and rethrown as a ServerException that carries
     * only the message.
     */
    public UserTopic get(Integer userId) {
        try {
            return cache.get(userId);
        } catch (Exception e) {
            String errorMessage = String.format("Failed to load UserTopic for userId=%s from cache.", userId);
            log.error(errorMessage, e);
            throw new ServerException(errorMessage);
        }
    }

    public void refresh(Integer userId) { cache.refresh(userId); }

    public void refreshByEntity(EntityDTO entityDTO) {
        // Takes the user id from the entity's userId field.
        refresh(entityDTO.getAsInteger("userId"));
    }

    public void remove(Integer userId) {  cache.invalidate(userId); }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
