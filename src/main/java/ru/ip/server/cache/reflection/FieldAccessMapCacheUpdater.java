/*
 * Mirrors changes to the "fieldaccessmap" table into EntityFieldAccessCache: created and updated
 * rows are refreshed in the cache, deleted rows are removed from it.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityFieldAccessCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.EntityFieldAccessCache
 */
public final class FieldAccessMapCacheUpdater extends CacheUpdaterClass {

    public FieldAccessMapCacheUpdater() {
        super("fieldaccessmap");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        EntityFieldAccessCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        EntityFieldAccessCache.getInstance().refreshByEntity(entity);
    }

    /**
     * Deletion evicts the row's entry instead of refreshing it.
     */
    @Override
    public void onDelete(EntityDTO entity) {
        EntityFieldAccessCache.getInstance().removeByEntity(entity);
    }

}
