/*
 * Resolves which license modules a role may use. When the sys_rolemodule table is known to the
 * entity cache, the active rows for the role are read. If there are none, the module names the
 * license grants to the role's short name are used and inserted into that table, so later loads
 * find them in the database. Without the table, the license list is used directly. Names are then
 * mapped to LicenseModule constants, and RoleModulesCache uses this class as its loader.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

class RoleModuleLoader {

    private static final Log log = Log.getLogger(RoleModuleLoader.class);

    private RoleModuleLoader() {
    }

    static List<LicenseModule> getRoleModules(final Integer roleId) {
        // Takes the role from CacheManager, then follows the Role overload.
        return getRoleModules(CacheManager.getInstance().getRole(roleId));
    }

    static List<LicenseModule> getRoleModules(final Role role) {
        List<String> moduleNames;
        if (hasRoleModuleTable()) {
            // Only rows with isActive=1 are returned, so a role whose rows are all inactive falls
            // back to the license as if it had none.
            moduleNames = getRoleModulesFromDB(role.getRoleId());
            if (CommonUtils.isEmpty(moduleNames)) {
                // если в БД не нашли записей по данной роли, то отбираем из лицензии
                moduleNames = getRoleModulesFromLicense(role.getShortName());
                // копируем записи о модулях из лицензии в БД
                copyLicenseRoleModulesWithDB(role.getRoleId(), moduleNames);
            }
        } else {
            moduleNames = getRoleModulesFromLicense(role.getShortName());
        }
        return getLicenseModulesByNames(moduleNames);
    }

    private static List<String> getRoleModulesFromDB(final Integer roleId) {
        return QueryUtils.select()
                .from("sys_rolemodule")
                .where("isActive=1 and roleId=:_r_id")
                .bind("_r_id", roleId)
                .getStringList("moduleName");
    }

    public static List<String> getRoleModulesFromLicense(final String roleShortName) {
        return LicenseHolder.getInstance().getRoleModuleList(roleShortName);
    }

    private static void copyLicenseRoleModulesWithDB(final Integer roleId, final List<String> moduleNames) {
        // Nothing is inserted when the license grants the role no modules, so the next load
        // consults the license again.
        if (CommonUtils.isEmpty(moduleNames)) {
            return;
        }
        for (final String moduleName : moduleNames) {
            final EntityDTO roleModule = new EntityDTO("sys_rolemodule");
            roleModule.set("roleId", roleId);
            roleModule.set("moduleName", moduleName);
            DatabaseUtils.directInsert(roleModule);
        }
    }

    private static List<LicenseModule> getLicenseModulesByNames(final List<String> moduleNames) {
        final List<LicenseModule> licenseModules = new ArrayList<>();
        // преобразуем список имён модулей в список LicenseModule
        for (final String moduleName : moduleNames) {
            // Unknown names are logged and skipped, so one bad name does not fail the whole role.
            final LicenseModule licenseModule = LicenseModule.fromString(moduleName);
            if (licenseModule != null) {
                licenseModules.add(licenseModule);
            } else {
                log.warn("LicenseModule not found for moduleName=" + moduleName);
            }
        }
        return licenseModules;
    }

    /**
     * The table counts as present when the entity cache can describe it, and any exception from
     * that lookup means absent. It is checked on every call.
     */
    private static boolean hasRoleModuleTable() {
        try {
            CacheManager.getInstance().getEntityDescription("sys_rolemodule");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
