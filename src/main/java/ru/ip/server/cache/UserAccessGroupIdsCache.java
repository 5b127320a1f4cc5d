/*
 * Caches, per user ID, the IDs of active access groups that include that user, in one shared Guava
 * cache of up to ten thousand entries that expire five minutes after being written. On a miss the
 * loader fetches the user, picks a workspace from the user or the current context, and queries
 * active access groups in the system, template and that workspace. It keeps only the groups whose
 * cached AccessGroup reports the user as a member. The entity hooks refresh or drop the entry when
 * a USER entity changes.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Кэш AccessGroupIds доступных для пользователя
 */
class UserAccessGroupIdsCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(UserAccessGroupIdsCache.class.getName());

    private static final UserAccessGroupIdsCache instance = new UserAccessGroupIdsCache(10000l, 300l);

    public static UserAccessGroupIdsCache getInstance() {
        return instance;
    }

    LoadingCache<Integer, List<Integer>> cache;

    CacheLoader<Integer, List<Integer>> loader = new CacheLoader<Integer, List<Integer>>() {
        public List<Integer> load(Integer userId) {
            User user = CacheManager.getInstance().getUser(userId);

            Integer workspaceId = CommonUtils.nullSub(user.getWorkspaceId(), ContextUtils.getWorkspaceId());
            // The search covers the system and template workspaces as well as the user's own one,
            // so groups defined there apply to every user.
            List<Integer> workspaceIds = Arrays.asList(new Integer[]{Constants.SYSTEM_WORKSPACE_ID, Constants.TEMPLATE_WORKSPACE_ID, workspaceId});

            List<Integer> accessGroupIds = QueryUtils.select()
                    .from(EntityNameConstants.ACCESSGROUP)
                    .where("isActive=1 AND workspaceId IN (:_ws_ids)")
                    .bind("_ws_ids", workspaceIds)
                    .getIds();

            List<Integer> resultList = new ArrayList<>();
            // Each group is checked on its own: a group that fails to load is logged and skipped,
            // so the result can be partial instead of the whole load failing.
            for (Integer accessGroupId : accessGroupIds) {
                try {
                    AccessGroup ag = CacheManager.getInstance().getAccessGroup(accessGroupId);
                    if (ag.hasUser(userId)) {
                        resultList.add(accessGroupId);
                    }
                } catch (Exception e) {
                    log.error("getAccessGroup(accessGroupId): failed calculate AccessGroup with id=" + accessGroupId + ": " + ExceptionUtils.getCauseMessage(e), e);
                }
            }
            // An empty list is a normal result and is cached like any other value.
            return resultList;
        }
    };

    private UserAccessGroupIdsCache(Long maxSize, Long expirationInterval) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * Builds a cache with a size limit only and no time-based expiry.
     */
    private UserAccessGroupIdsCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    /**
     * Guava wraps loader failures in its own exceptions; the original is only logged here, and the
     * caller gets a ServerException built from the message alone.
     */
    public List<Integer> get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load User with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load User with ID=" + key + " from cache.");
        }
    }

    public void refresh(Integer recordId) {
        // With Guava's default reload the list is rebuilt on the calling thread; if that fails,
        // Guava keeps serving the old list.
        cache.refresh(recordId);
    }

    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    public void put(Integer id) {
        try {
            // Runs the loader directly and stores the result, replacing any cached list and
            // restarting its five-minute lifetime; a failure leaves the old entry in place.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void refreshIfPresent(Integer recordId) {
        // getIfPresent never triggers a load, so users that were never looked up are not loaded
        // here.
        if (cache.getIfPresent(recordId) != null) {
            refresh(recordId);
        }
    }

    /* Обновление для EntityDTO */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.USER)) {
            // The DTO key value is taken as the user ID, which is also this cache's key.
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
