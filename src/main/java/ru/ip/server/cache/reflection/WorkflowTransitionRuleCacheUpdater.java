/*
 * Keeps TransitionRuleCache and ButtonCache in step with the "workflowtransitionrule" table:
 * creation refreshes the rule only, updates refresh both caches, deletion evicts the rule and
 * refreshes ButtonCache.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.ButtonCache;
import ru.ip.server.cache.TransitionRuleCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see TransitionRuleCache
 */
public final class WorkflowTransitionRuleCacheUpdater extends CacheUpdaterClass {
    public WorkflowTransitionRuleCacheUpdater() {
        super("workflowtransitionrule");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        TransitionRuleCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        TransitionRuleCache.getInstance().refreshByEntity(entity);
        ButtonCache.getInstance().refreshByEntity(entity);
    }

    /**
     * ButtonCache is refreshed from the deleted row after the rule is evicted.
     */
    @Override
    public void onDelete(EntityDTO entity) {
        TransitionRuleCache.getInstance().removeByEntity(entity);
        ButtonCache.getInstance().refreshByEntity(entity);
    }
}
