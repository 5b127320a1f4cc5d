/*
 * Refreshes the CalendarDescriptionCache entry when a calendar row is updated. Creating or
 * deleting a calendar row leaves the cache unchanged.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.CalendarDescriptionCache;
import ru.ip.server.entity.EntityDTO;

public final class CalendarCacheUpdater extends CacheUpdaterClass {

    public CalendarCacheUpdater() {
        super("calendar");
    }

    @Override
    public void onCreate(EntityDTO entity) {

    }


    @Override
    public void onUpdate(EntityDTO entity) {
        CalendarDescriptionCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {

    }
}
