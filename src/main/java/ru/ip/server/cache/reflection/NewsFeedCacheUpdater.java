/*
 * Refreshes NewsFeedDescriptionCache when a row of either "newsfeed" or "newsfeedSettings" is
 * updated; create and delete events from those tables are ignored.
 */
package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.NewsFeedDescriptionCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.NewsFeedDescriptionCache
 */
public final class NewsFeedCacheUpdater extends CacheUpdaterClass {

    public NewsFeedCacheUpdater() {
        // One updater bound to two tables, passed to the base constructor as a list.
        super(Stream.of("newsfeed", "newsfeedSettings").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        NewsFeedDescriptionCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
    }

}
