/*
 * Keeps RuleCache and ButtonCache in step with the "RULE" table: creation refreshes RuleCache
 * only, updates refresh both, and deletion evicts from RuleCache while refreshing ButtonCache.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.ButtonCache;
import ru.ip.server.cache.RuleCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.RuleCache, ru.ip.server.cache.ButtonCache
 */
public final class RuleCacheUpdater extends CacheUpdaterClass {
    public RuleCacheUpdater() {
        super("RULE");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        RuleCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        RuleCache.getInstance().refreshByEntity(entity);
        ButtonCache.getInstance().refreshByEntity(entity);
    }

    /**
     * ButtonCache is refreshed, not evicted, from the deleted row, after RuleCache drops it.
     */
    @Override
    public void onDelete(EntityDTO entity) {
        RuleCache.getInstance().removeByEntity(entity);
        ButtonCache.getInstance().refreshByEntity(entity);
    }
}
