/*
 * Keeps display caches in step with the Display table. Create and update refresh the
 * DisplayDescriptionCache entry and drop the API v2 metadata cached under the row's id. Delete
 * removes entries from those caches and from DisplayDescriptionIdCache. In both paths,
 * default-view displays also update DefaultDisplayDescriptionIdCache.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.DefaultDisplayDescriptionIdCache;
import ru.ip.server.cache.DisplayDescriptionCache;
import ru.ip.server.cache.DisplayDescriptionIdCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.meta.APIv2MetadataCache;
import ru.ip.server.utils.DisplayUtils;

/**
 * Сброс и обновление кэша для таблицы `display`.
 */
public final class DisplayCacheUpdater extends CacheUpdaterClass {

    public DisplayCacheUpdater() {
        super("Display");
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
        DisplayDescriptionCache.getInstance().removeByEntity(entity);
        DisplayDescriptionIdCache.getInstance().removeByEntity(entity);
        APIv2MetadataCache.getInstance().removeByDisplayId(entity.getId());
        // DefaultDisplayDescriptionIdCache is touched only when DisplayUtils reports the row as
        // the default view type.
        if (DisplayUtils.isDefaultViewType(entity)) {
            DefaultDisplayDescriptionIdCache.getInstance().removeByEntity(entity);
        }
    }

    private void updateOnChange(EntityDTO entity) {
        // Unlike onDelete, this path leaves DisplayDescriptionIdCache untouched. Metadata is
        // dropped here rather than rebuilt.
        DisplayDescriptionCache.getInstance().refreshByEntity(entity);
        APIv2MetadataCache.getInstance().removeByDisplayId(entity.getId());
        if (DisplayUtils.isDefaultViewType(entity)) {
            DefaultDisplayDescriptionIdCache.getInstance().refreshByEntity(entity);
        }
    }
}
