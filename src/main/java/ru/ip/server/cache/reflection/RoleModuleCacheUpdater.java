/*
 * Rebuilds a role's module security cache whenever a "sys_rolemodule" row is created, updated or
 * deleted, routing all three events through one method.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SecurityCacheUpdater;

/**
 * @see SecurityCacheUpdater
 */
public final class RoleModuleCacheUpdater extends CacheUpdaterClass {
    public RoleModuleCacheUpdater() {
        super("sys_rolemodule");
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
     * Passes only the row's "roleId", so the call works per role rather than per row.
     */
    private void update(EntityDTO entity) {
        SecurityCacheUpdater.updateRoleModulesCache(entity.getAsInteger("roleId"));
    }
}
