/*
 * Maps a pair of workspace ID and workspace user ID to a user ID, caching up to one hundred
 * thousand pairs for ten minutes each. Both IDs are joined into one string tag by CacheUtils and
 * normalised with toSystemCase. The loader splits the tag back into two integers and asks
 * UserUtils for the user ID. The pair-based methods build the tag themselves, while the String
 * methods expect a tag already in the same normalised form so that they reach the same entry.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.UserUtils;

/**
 * UserId по workspaceId и workspaceUserId.
 */
class UserIdByWorkspaceUserIdCache implements StringKeyCacheInterface {

    private static final UserIdByWorkspaceUserIdCache instance
            = new UserIdByWorkspaceUserIdCache(100000l, 600l);

    LoadingCache<String, Integer> cache;

    CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {
        public Integer load(String keyTag) {
            // The tag is read as workspace ID first and workspace user ID second; a tag with fewer
            // than two parts throws ArrayIndexOutOfBoundsException here.
            String[] keys = CacheUtils.getKeysByTag(keyTag);

            Integer workspaceId = CastUtils.getIntegerValue(keys[0]);
            Integer workspaceUserId = CastUtils.getIntegerValue(keys[1]);

            // If this returns null, Guava treats the load as failed, so get throws instead of
            // caching an empty mapping.
            return UserUtils.getUserIdByWorkspaceUserId(workspaceId, workspaceUserId);
        }
    };

    private UserIdByWorkspaceUserIdCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * Builds a cache with a size limit only and no time-based expiry.
     */
    private UserIdByWorkspaceUserIdCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public static UserIdByWorkspaceUserIdCache getInstance() {
        return instance;
    }

    public Integer get(Integer workspaceId, Integer workspaceUserId) {
        // A null in either ID returns null at once and never reaches the cache or the loader.
        if (workspaceId == null || workspaceUserId == null) {
            return null;
        }

        try {
            return cache.get(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, workspaceUserId)));
        } catch (Exception e) {
            // Any lookup failure is rethrown as IllegalArgumentException naming both IDs, with the
            // original kept as the cause.
            throw new IllegalArgumentException("Failed get userId for workspaceId=" + workspaceId
                    + " and workspaceUserId=" + workspaceUserId, e);
        }
    }

    public void refresh(Integer workspaceId, Integer workspaceUserId) {
        if (workspaceId == null || workspaceUserId == null) {
            return;
        }
        cache.refresh(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, workspaceUserId)));
    }

    public void remove(Integer workspaceId, Integer workspaceUserId) {
        if (workspaceId == null || workspaceUserId == null) {
            return;
        }
        cache.invalidate(CommonUtils.toSystemCase(CacheUtils.getTagByKeys(workspaceId, workspaceUserId)));
    }

    /**
     * The caller must pass an already normalised tag; the loader runs at once, and a failure
     * becomes a ServerException.
     */
    public void put(String id) {
        try{
            cache.put(id, loader.load(id));
        } catch (Exception e){
            throw new ServerException(e);
        }
    }

    public void refresh(String id) {
        cache.refresh(id);
    }

    public void remove(String id) {
        cache.invalidate(id);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
