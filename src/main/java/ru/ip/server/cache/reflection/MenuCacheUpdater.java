/*
 * Drops the MenuItemCache entry keyed by a "MENU" row's id when that row is updated or deleted;
 * creation leaves the cache unchanged.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.MenuItemCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.MenuItemCache
 */
public final class MenuCacheUpdater extends CacheUpdaterClass {

    public MenuCacheUpdater() {
        super("MENU");
    }

    @Override
    public void onCreate(EntityDTO entity) {
    }

    /**
     * Update evicts rather than refreshes, the same as delete.
     */
    @Override
    public void onUpdate(EntityDTO entity) {
        MenuItemCache.getInstance().remove(entity.getId());
    }

    @Override
    public void onDelete(EntityDTO entity) {
        MenuItemCache.getInstance().remove(entity.getId());
    }

}
