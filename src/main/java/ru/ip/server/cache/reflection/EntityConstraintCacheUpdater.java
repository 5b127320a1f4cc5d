/*
 * Refreshes EntityConstraintDescriptionCache when an ENTITYCONSTRAINT or ENTITYCONSTRAINTENTRY row
 * is updated. Rows of both tables go to the same refreshByEntity, and creates and deletes in
 * either table do nothing.
 */
package ru.ip.server.cache.reflection;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.EntityConstraintDescriptionCache;
import ru.ip.server.entity.EntityDTO;

public final class EntityConstraintCacheUpdater extends CacheUpdaterClass {

    public EntityConstraintCacheUpdater() {
        super(Stream.of("ENTITYCONSTRAINT", "ENTITYCONSTRAINTENTRY").collect(Collectors.toList()));
    }

    @Override
    public void onCreate(EntityDTO entity) {
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        EntityConstraintDescriptionCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {

    }

}
