/*
 * Keeps entity-type caches in step with the "ENTITYTYPE" table: updates refresh the description
 * and history-settings caches, deletes evict from those two and from EntityFieldCache, and
 * creation changes nothing.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.cache.EntityFieldCache;
import ru.ip.server.cache.HistorySettingsCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see EntityDescriptionCache
 * @see HistorySettingsCache
 * @see EntityFieldCache
 */
public final class EntityTypeCacheUpdater extends CacheUpdaterClass {

    public EntityTypeCacheUpdater() {
        super("ENTITYTYPE");
    }

    /**
     * Creation is ignored, so no cache gets an entry for a new type through this updater.
     */
    @Override
    public void onCreate(EntityDTO entity) {
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        EntityDescriptionCache.getInstance().refreshByEntity(entity);
        HistorySettingsCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        EntityDescriptionCache.getInstance().removeByEntity(entity);
        HistorySettingsCache.getInstance().removeByEntity(entity);
        EntityFieldCache.getInstance().removeByEntity(entity);
    }

}
