/*
 * Reacts only to creation of "PUBLICATION" rows, by emptying UnreadNewsCache; updates and
 * deletions of publications are ignored.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.UnreadNewsCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.UnreadNewsCache
 */
public final class PublicationCacheUpdater extends CacheUpdaterClass {

    public PublicationCacheUpdater() {
        super("PUBLICATION");
    }

    /**
     * The entity argument is unused, so the new row's fields play no part in what is cleared.
     */
    @Override
    public void onCreate(EntityDTO entity) {
        // Кэш непрочитанных новостей очищается целиком
        UnreadNewsCache.getInstance().removeAll();
    }

    @Override
    public void onUpdate(EntityDTO entity) {
    }

    @Override
    public void onDelete(EntityDTO aEntity) {
    }

}
