/*
 * Refreshes UnreadNewsCache from a "PUBLICATIONREADLOG" row when one is created or updated;
 * deleting a read-log row does not change the cache.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.UnreadNewsCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.UnreadNewsCache
 */
public final class PublicationReadLogCacheUpdater extends CacheUpdaterClass {

    public PublicationReadLogCacheUpdater() {
        super("PUBLICATIONREADLOG");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        UnreadNewsCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        UnreadNewsCache.getInstance().refreshByEntity(entity);
    }

    /**
     * Deletion is a no-op for UnreadNewsCache.
     */
    @Override
    public void onDelete(EntityDTO entity) {
    }

}
