/*
 * Refreshes rule caches whenever a row of the "entitytyperule" table is created, updated or
 * deleted, sending all three events through one update path.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityRuleCache;
import ru.ip.server.cache.EntityRuleUICache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.EventType;

/**
 * @see EntityRuleCache
 * @see EntityRuleUICache
 */
public final class EntityRuleCacheUpdater extends CacheUpdaterClass {

    public EntityRuleCacheUpdater() {
        super("entitytyperule");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        update(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        update(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        update(entity);
    }

    /**
     * EntityRuleCache is refreshed for every row; EntityRuleUICache only when the row's "eventid"
     * is a UI event per EventType.
     */
    private void update(EntityDTO entity) {
        EntityRuleCache.getInstance().refreshByEntity(entity);
        if (EventType.isUIEvent(entity.getAsInteger("eventid"))) {
            EntityRuleUICache.getInstance().refreshByEntity(entity);
        }
    }

}
