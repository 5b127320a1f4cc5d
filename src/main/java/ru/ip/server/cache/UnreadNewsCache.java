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
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.NewsUtils;

/**
 * Number of unread publications per user id. The count is computed for the workspaces allowed to
 * the current user, so it is loaded in that user's own requests. Entries expire 600 seconds after
 * they are written, since publications also leave the count when they expire.
 */
public class UnreadNewsCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(UnreadNewsCache.class.getName());

    /**
     * Up to 20000 users; each count is at most 600 seconds old.
     */
    private static final UnreadNewsCache instance = new UnreadNewsCache(20000L, 600L);

    public static UnreadNewsCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, Integer> cache;

    CacheLoader<Integer, Integer> loader = new CacheLoader<Integer, Integer>() {
        @Override
        public Integer load(@Nonnull Integer userId) {
            // Runs in the context of the thread that triggers the load.
            return NewsUtils.getUnreadPublicationsCount(userId);
        }
    };

    private UnreadNewsCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public Integer get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load unread news count for user ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load unread news count for user ID=" + key + " from cache.");
        }
    }

    @Override
    public void refresh(Integer recordId) {
        // The recount runs in the caller's context, which may be another user's; refreshByEntity
        // drops the entry instead.
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id) {
        try {
            // Counts at once in the caller's context, so it is only correct when the caller is
            // that user.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    /**
     * A read-log row drops the count of its user; it is recounted on that user's next request,
     * in that user's context.
     */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Both names are brought to the system case, so the table name matches whatever its case.
        if (CommonUtils.isSame(CommonUtils.toSystemCase(entityDTO.getTableName()),
                CommonUtils.toSystemCase(EntityNameConstants.PUBLICATIONREADLOG))
                && entityDTO.getAsInteger("userId") != null) {
            remove(entityDTO.getAsInteger("userId"));
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        // Deleting a read-log row changes the count just as writing one does.
        refreshByEntity(entityDTO);
    }

    /**
     * A new publication changes the count of every user.
     */
    public void removeAll() {
        cache.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
