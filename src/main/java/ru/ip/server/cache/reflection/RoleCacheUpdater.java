/*
 * Mirrors "role" table changes into RoleCache: updates refresh the role's entry, deletes evict it,
 * and creation is ignored.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.RoleCache;
import ru.ip.server.entity.EntityDTO;

/**
 * @see ru.ip.server.cache.RoleCache
 */
public final class RoleCacheUpdater extends CacheUpdaterClass {

    public RoleCacheUpdater() {
        super("role");
    }

    /**
     * A new role is not added to RoleCache by this updater.
     */
    @Override
    public void onCreate(EntityDTO entity) {
    }

    @Override
    public void onUpdate(EntityDTO entity) {
        RoleCache.getInstance().refreshByEntity(entity);
    }

    @Override
    public void onDelete(EntityDTO entity) {
        RoleCache.getInstance().removeByEntity(entity);
    }

}
