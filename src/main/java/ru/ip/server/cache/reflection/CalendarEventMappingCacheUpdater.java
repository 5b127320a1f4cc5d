/*
 * Refreshes the CalendarEventMappingCache entry when a calendareventmapping row is updated.
 * Creates and deletes in that table leave the cache unchanged.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.CalendarEventMappingCache;
import ru.ip.server.entity.EntityDTO;

public final class CalendarEventMappingCacheUpdater extends CacheUpdaterClass {

    public CalendarEventMappingCacheUpdater() {
        super("calendareventmapping");
    }

    @Override
    public void onCreate(EntityDTO entity) {

    }

    @Override
    public void onUpdate(EntityDTO entity) {
        CalendarEventMappingCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {

    }
}
