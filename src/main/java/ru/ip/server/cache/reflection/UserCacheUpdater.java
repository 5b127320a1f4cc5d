/*
 * On update of a "USER" row, refreshes UserCache and evicts that user's UserMenuCache entry by id;
 * creation and deletion are ignored.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.UserCache;
import ru.ip.server.cache.UserMenuCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.UserCache
 */
public final class UserCacheUpdater extends CacheUpdaterClass {

    public UserCacheUpdater() {
        super("USER");
    }

    @Override
    public void onCreate(EntityDTO entity) {
    }

    /**
     * The menu entry is evicted rather than refreshed.
     */
    @Override
    public void onUpdate(EntityDTO entity) {
        UserCache.getInstance().refreshByEntity(entity);
        UserMenuCache.getInstance().remove(entity.getId());
    }

    @Override
    public void onDelete(EntityDTO entity) {
    }

}
