/*
 * Refreshes NotificationCache when a "notification" row is updated; creating or deleting a
 * notification does not touch the cache.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.NotificationCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.NotificationCache
 */
public final class NotificationCacheUpdater extends CacheUpdaterClass {

    public NotificationCacheUpdater() {
        super("notification");
    }

    /**
     * No-op: only updates reach NotificationCache through this class.
     */
    @Override
    public void onCreate(EntityDTO entity) {
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        NotificationCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
    }

}
