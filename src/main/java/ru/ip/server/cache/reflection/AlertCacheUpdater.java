/*
 * Reacts to changes in the alert table. Create refreshes only EntityAlertCache, update refreshes
 * both AlertCache and EntityAlertCache, and delete leaves both caches untouched.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.AlertCache;
import ru.ip.server.cache.EntityAlertCache;
import ru.ip.server.entity.EntityDTO;

/**
 * Сброс и обновление кэша для табицы `alert`.
 */
public final class AlertCacheUpdater extends CacheUpdaterClass {

    public AlertCacheUpdater() {
        super("alert");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        EntityAlertCache.getInstance().refreshByEntity(entity);
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        AlertCache.getInstance().refreshByEntity(entity);
        EntityAlertCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {

    }
}
