/*
 * Reacts to "Workspace" row changes by updating WorkspaceCache and recomputing workspace module
 * security through SecurityCacheUpdater by the row id. Creation only recomputes modules; update
 * refreshes the workspace by id first; delete evicts it first.
 */
package ru.ip.server.cache.reflection;

import ru.ip.server.cache.WorkspaceCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SecurityCacheUpdater;

/**
 * @see ru.ip.server.cache.WorkspaceCache
 */
public final class WorkspaceCacheUpdater extends CacheUpdaterClass {

    public WorkspaceCacheUpdater() {
        super("Workspace");
    }

    @Override
    public void onCreate(EntityDTO entity) {
        SecurityCacheUpdater.updateWorkspaceModulesCache(entity.getId());
    }

    /**
     * Refreshed by id rather than from the row.
     */
    @Override
    public void onUpdate(EntityDTO entity) {
        WorkspaceCache.getInstance().refresh(entity.getId());
        SecurityCacheUpdater.updateWorkspaceModulesCache(entity.getId());
    }

    @Override
    public void onDelete(EntityDTO entity) {
        WorkspaceCache.getInstance().removeByEntity(entity);
        SecurityCacheUpdater.updateWorkspaceModulesCache(entity.getId());
    }

}
