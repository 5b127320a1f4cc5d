/*
 * Static entry points that refresh the cached module lists of one role or one workspace after
 * changes.
 */
package ru.ip.server.security;

public class SecurityCacheUpdater {
    private SecurityCacheUpdater() {
    }

    public static void updateRoleModulesCache(final Integer roleId) {
        RoleModulesCache.getInstance().refresh(roleId);
    }

    public static void updateWorkspaceModulesCache(final Integer workspaceId) {
        WorkspaceModulesCache.getInstance().refresh(workspaceId);
    }
}
