/*
 * Clears the whole DisplayAccessCache on any create, update or delete in displayaccessmap.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.DisplayAccessCache;
import ru.ip.server.entity.EntityDTO;

/**
 * Сброс кеша для таблицы DisplayAccessMap
 */
public final class DisplayAccessMapCacheUpdater extends CacheUpdaterClass {

    public DisplayAccessMapCacheUpdater() {
        super("displayaccessmap");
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
     * The row is ignored: every cached display access result is dropped, not only those the
     * changed mapping affects.
     */
    private void update(EntityDTO entity) {
        DisplayAccessCache.getInstance().invalidateAll();
    }
}
