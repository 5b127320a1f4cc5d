package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.DisplayDescriptionCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.meta.APIv2MetadataCache;
import ru.ip.server.utils.CommonUtils;

/**
 * Сброс и обновление кэша для таблиц поиска, агрегации и группировки списка display.
 */
public final class DisplayRelationsCacheUpdater extends CacheUpdaterClass {

    /**
     * Search, aggregation and grouping rows all feed the description of one display list.
     */
    public DisplayRelationsCacheUpdater() {
        super(Stream.of("DisplaySearchField", "DisplayListAggregation", "sys_displaylistgrouping").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().refreshByEntity(entity);
        // Metadata is keyed by the display the row belongs to; on delete, removeByEntity's refresh drops it.
        APIv2MetadataCache.getInstance().removeByDisplayId(CommonUtils.emptySub(entity.getAsInteger("displaySettingsId"), entity.getAsInteger("displayId")));
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().refreshByEntity(entity);
        APIv2MetadataCache.getInstance().removeByDisplayId(CommonUtils.emptySub(entity.getAsInteger("displaySettingsId"), entity.getAsInteger("displayId")));
    }

    @Override
    public void onDelete(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().removeByEntity(entity);
    }
}
