package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.DisplayDescriptionCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.rest.v2.meta.APIv2MetadataCache;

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
        // Passes the row's own id as the display id; metadata is not cleared on delete.
        APIv2MetadataCache.getInstance().removeByDisplayId(entity.getId());
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().refreshByEntity(entity);
        APIv2MetadataCache.getInstance().removeByDisplayId(entity.getId());
    }

    @Override
    public void onDelete(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().removeByEntity(entity);
    }
}
