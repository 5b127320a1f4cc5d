/*
 * Keeps DisplayDescriptionCache in step with DisplayRelation and DisplayRelationEntry rows. Create
 * and update refresh the entry derived from the row and delete removes it. Rows of both tables go
 * through the same calls.
 */
package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.DisplayDescriptionCache;
import ru.ip.server.entity.EntityDTO;

public final class DisplayRelationCacheUpdater extends CacheUpdaterClass {

    public DisplayRelationCacheUpdater() {
        super(Stream.of("DisplayRelation", "DisplayRelationEntry").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().refreshByEntity(entity);
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        DisplayDescriptionCache.getInstance().removeByEntity(entity);
    }

}
