package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.workflow.WorkflowTransitionRule;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Rule ids of a workflow transition, run before (runAfterTransition=0) or after
 * (runAfterTransition=1) the transition, in sortOrder. The key is the WHERE clause itself, as in
 * EntityRuleCache; up to 100000 lists with no time-based expiry.
 */
public class TransitionRuleCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(TransitionRuleCache.class.getName());

    private static final String RUN_AFTER_TRANSITION = "runAfterTransition";

    private static final TransitionRuleCache instance = new TransitionRuleCache(100000L);

    public static TransitionRuleCache getInstance() {
        return instance;
    }

    LoadingCache<String, List<Integer>> cache;

    CacheLoader<String, List<Integer>> loader = new CacheLoader<String, List<Integer>>() {
        @Override
        public List<Integer> load(@Nonnull String cacheQuery) {
            // The key is used as the WHERE clause. Only keys in the form getCacheQuery gives can
            // be found again by removeTransition.
            return QueryUtils.select(WorkflowTransitionRule.RULE_ID).from(EntityNameConstants.WORKFLOWTRANSITIONRULE)
                    .where(cacheQuery).orderBy(WorkflowTransitionRule.SORT_ORDER).getIntegerList();
        }
    };

    private TransitionRuleCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public List<Integer> get(Integer transitionId, Boolean runAfterTransition) {
        // Keys must come from getCacheQuery so that removeTransition drops the same entries.
        String cacheQuery = getCacheQuery(transitionId, runAfterTransition);
        try {
            return cache.get(cacheQuery);
        } catch (Exception e) {
            log.error("Failed to load TransitionRuleCache with ID " + cacheQuery + " from cache.", e);
            throw new ServerException("Failed to load TransitionRuleCache with ID " + cacheQuery + " from cache.");
        }
    }

    /**
     * Example: transition 12, after the transition, gives
     * "workflowtransitionid=12 and runaftertransition=1 and isactive=1"; a null flag counts as
     * before the transition.
     */
    private static String getCacheQuery(Integer transitionId, Boolean runAfterTransition) {
        StringBuilder sb = new StringBuilder();
        sb.append(WorkflowTransitionRule.WORKFLOW_TRANSITION_ID).append("=").append(transitionId);
        // Any flag other than TRUE, null included, selects the before-transition list.
        sb.append(" AND ").append(RUN_AFTER_TRANSITION).append("=").append(Boolean.TRUE.equals(runAfterTransition) ? 1 : 0);
        sb.append(" AND ISACTIVE=1");
        // The case is normalised so the same transition and flag always give the same key.
        return CommonUtils.toSystemCase(sb.toString());
    }

    /**
     * Both lists of the transition are dropped, since a row may have moved from one to the other.
     */
    private void removeTransition(Integer transitionId) {
        // Rows without a workflowTransitionId leave the cache unchanged.
        if (transitionId == null) {
            return;
        }
        // Invalidation, not refresh, so the lists are read again only when they are next needed.
        cache.invalidate(getCacheQuery(transitionId, false));
        cache.invalidate(getCacheQuery(transitionId, true));
    }

    /**
     * Rows that carry a workflowTransitionId (transition rule rows, transition rows) drop the
     * lists of that transition; they are reloaded on the next get.
     */
    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Any entity that carries workflowTransitionId triggers this, whatever its type.
        removeTransition(entityDTO.getAsInteger(WorkflowTransitionRule.WORKFLOW_TRANSITION_ID));
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        removeTransition(entityDTO.getAsInteger(WorkflowTransitionRule.WORKFLOW_TRANSITION_ID));
    }

    @Override
    public void put(String id) {
        try {
            // The id is taken as the WHERE clause itself and loaded at once; a failure becomes a
            // ServerException.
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
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
