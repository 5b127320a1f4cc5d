/*
 * On any change to an entityaccessmap row, refreshes the EntityAccessEntriesCache entry for that
 * row and clears EntityAccessCache entirely.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityAccessCache;
import ru.ip.server.cache.EntityAccessEntriesCache;
import ru.ip.server.entity.EntityDTO;

/**
 * Сброс и обновление кэша для таблицы `entityaccessmap`.
 */
public final class EntityAccessMapCacheUpdater extends CacheUpdaterClass {

    public EntityAccessMapCacheUpdater() {
        super("entityaccessmap");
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

    private void update(EntityDTO entity) {
        // A delete also goes through refreshByEntity rather than a remove, so the entry is
        // reloaded from current data. EntityAccessCache is then emptied, whichever row changed.
        EntityAccessEntriesCache.getInstance().refreshByEntity(entity);
        EntityAccessCache.getInstance().invalidateAll();
    }
}
