/*
 * Keeps the caches built from ENTITYFIELD rows in step with the table. Create refreshes
 * EntityDescriptionCache and HistorySettingsCache, and update refreshes those and EntityFieldCache
 * too. Delete removes the row's entries from all three.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.cache.EntityFieldCache;
import ru.ip.server.cache.HistorySettingsCache;
import ru.ip.server.entity.EntityDTO;

/**
 * Очистка кэша, в случае изменений поля сущности
 */
@SuppressWarnings("unused")
public final class EntityFieldCacheUpdater extends CacheUpdaterClass {

    public EntityFieldCacheUpdater() {
        super("ENTITYFIELD");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        // EntityFieldCache is not refreshed on create; only updates and deletes touch it.
        EntityDescriptionCache.getInstance().refreshByEntity(entity);
        HistorySettingsCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        EntityDescriptionCache.getInstance().refreshByEntity(entity);
        EntityFieldCache.getInstance().refreshByEntity(entity);
        HistorySettingsCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        EntityDescriptionCache.getInstance().removeByEntity(entity);
        HistorySettingsCache.getInstance().removeByEntity(entity);
        EntityFieldCache.getInstance().removeByEntity(entity);
    }
}
