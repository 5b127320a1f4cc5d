/*
 * Any create, update or delete in DisplayUserSettings removes the matching
 * DisplayUserSettingsCache entry.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.DisplayUserSettingsCache;
import ru.ip.server.entity.EntityDTO;

/**
 * Сброс кеша для таблицы DisplayUserSettings
 */
public final class DisplayUserSettingsCacheUpdater extends CacheUpdaterClass {

    public DisplayUserSettingsCacheUpdater() {
        super("DisplayUserSettings");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        update(entity);
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        update(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        update(entity);
    }

    /**
     * Even on create and update the entry is only removed, never reloaded here. No new settings
     * are fetched by this handler.
     */
    private void update(EntityDTO entity) {
        DisplayUserSettingsCache.getInstance().removeByEntity(entity);
    }
}
