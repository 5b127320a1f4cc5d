/*
 * Refreshes DashboardDescriptionCache when a DashboardType or DASHBOARDFIELD row is updated,
 * passing either kind of row to the same refreshByEntity. Creates and deletes in these tables do
 * not touch the cache.
 */
package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.DashboardDescriptionCache;
import ru.ip.server.entity.EntityDTO;

/**
 * Сброс кеша для DASHBOARDTYPE
 */
public final class DashboardCacheUpdater extends CacheUpdaterClass {

    public DashboardCacheUpdater() {
        super(Stream.of("DashboardType", "DASHBOARDFIELD").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        DashboardDescriptionCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {

    }
}
