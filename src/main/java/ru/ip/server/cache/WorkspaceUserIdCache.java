/*
 * Maps a user id to its workspace user id through a Guava LoadingCache of up to 100,000 entries,
 * each expiring one hour after it is written. Misses are filled by asking UserUtils. get hides
 * load failures by returning null, while put surfaces them as ServerException.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.UserUtils;

/**
 * Кеш для workspaceUserId
 */
class WorkspaceUserIdCache {

    /**
     * The 3,600 is seconds for expireAfterWrite, so a cached mapping is looked up again at most an
     * hour after it was stored.
     */
    private static final WorkspaceUserIdCache instance = new WorkspaceUserIdCache(100_000L, 3_600L);

    LoadingCache<Integer, Integer> cache;

    CacheLoader<Integer, Integer> loader = new CacheLoader<Integer, Integer>() {

        @Override
        public Integer load(Integer userId) {
            return UserUtils.getWorkspaceUserIdByUserId(userId);
        }
    };

    public static WorkspaceUserIdCache getInstance() {
        return instance;
    }

    private WorkspaceUserIdCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public Integer get(Integer userId) {
        try {
            return cache.get(userId);
        } catch (ExecutionException | UncheckedExecutionException e) {
            // A runtime exception from UserUtils arrives wrapped in UncheckedExecutionException.
            // Callers then get null and must treat it as a failed lookup.
            return null;
        }
    }

    public void refresh(Integer userId) {
        // Guava rejects null keys, so a null id is ignored here instead of raising
        // NullPointerException.
        if (userId == null) {
            return;
        }
        cache.refresh(userId);
    }

    public void remove(Integer userId) {
        if (userId == null) {
            return;
        }
        cache.invalidate(userId);
    }

    public void put(Integer id) {
        try {
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

}
