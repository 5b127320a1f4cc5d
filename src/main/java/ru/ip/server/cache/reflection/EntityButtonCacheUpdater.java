/*
 * Refreshes the EntityButtonCache entry derived from an ENTITYBUTTON row when that row is created
 * or updated. A delete leaves the cache as it is.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.EntityButtonCache;
import ru.ip.server.entity.EntityDTO;

public final class EntityButtonCacheUpdater extends CacheUpdaterClass {

    public EntityButtonCacheUpdater() {
        super("ENTITYBUTTON");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        EntityButtonCache.getInstance().refreshByEntity(entity);
    }


    @Override
    public void onUpdate(EntityDTO entity) {
        EntityButtonCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {

    }
}
