/*
 * Keeps access caches in step with AccessGroup and AccessGroupUser rows. Create or update
 * refreshes the row's AccessGroupCache entry and delete removes it. Every event then clears
 * EntityAccessCache and DisplayAccessCache entirely.
 */
package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.AccessGroupCache;
import ru.ip.server.cache.DisplayAccessCache;
import ru.ip.server.cache.EntityAccessCache;
import ru.ip.server.entity.EntityDTO;

/**
 * Сброс и обновление кэша для AccessGroup
 */
public final class AccessGroupCacheUpdater extends CacheUpdaterClass {

    public AccessGroupCacheUpdater() {
        super(Stream.of("AccessGroup", "AccessGroupUser").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        updateOnChange(entity);
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        updateOnChange(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        AccessGroupCache.getInstance().removeByEntity(entity);
        updateCoupled(entity);
    }

    private void updateOnChange(EntityDTO entity) {
        AccessGroupCache.getInstance().refreshByEntity(entity);
        updateCoupled(entity);
    }

    /**
     * The entity is not used: both dependent caches are emptied in full, whichever group or
     * membership changed.
     */
    private void updateCoupled(EntityDTO entity) {
        EntityAccessCache.getInstance().invalidateAll();
        DisplayAccessCache.getInstance().invalidateAll();
    }
}
