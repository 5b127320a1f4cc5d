/*
 * Keeps DaemonShortNameCache in step with the deamonInfo table. Each entry is keyed by the row's
 * workspace id together with its deamonName value. Create and update refresh that entry and delete
 * removes it.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.DaemonShortNameCache;
import ru.ip.server.entity.EntityDTO;

/**
 * Сброс и обновление кеша для обработчиков таблицы deamoninfo
 */
@SuppressWarnings("unused")
public final class DaemonInfoCacheUpdater extends CacheUpdaterClass {

    public DaemonInfoCacheUpdater() {
        super("deamonInfo");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        DaemonShortNameCache.getInstance()
                .refresh(entity.getAsInteger(FieldNameConstants.WORKSPACE_ID), entity.getAsString("deamonName"));
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        DaemonShortNameCache.getInstance()
                .refresh(entity.getAsInteger(FieldNameConstants.WORKSPACE_ID), entity.getAsString("deamonName"));
    }

    @Override
    public void onDelete(EntityDTO entity) {
        // The key is read from the deleted row itself, so that row must still carry its workspace
        // id and deamonName.
        DaemonShortNameCache.getInstance().remove(entity.getAsInteger(FieldNameConstants.WORKSPACE_ID),
                entity.getAsString("deamonName"));
    }
}
