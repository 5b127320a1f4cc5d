/*
 * Guards sys_rolemodule links between a role and a license module on insert and update. Both
 * roleId and moduleName must be filled. The role is then loaded from the cache and the module name
 * parsed. An active link to a portal-access-only role may only name the PORTAL module; inactive
 * links skip that rule.
 */
package ru.ip.server.logic.system;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.security.Role;

@SystemTableName(name = "sys_rolemodule")
public class RoleModuleSystemLogic implements SystemLogicInterface {
    /** roleId field name */
    public static final String ROLE_ID_FIELD = "roleId";
    /** moduleName field name */
    public static final String MODULE_NAME_FIELD = "moduleName";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
    }

    /**
     * Add validations before record insert/update actions.
     *
     */
    private void beforeSave(EntityDTO entityDTO) {
        // Both required checks run before the lookups, so the cache and the parser never receive
        // an empty value.
        if (entityDTO.isFieldEmpty(ROLE_ID_FIELD)) {
            throw new ValidationException("Please provide roleId");
        }

        if (entityDTO.isFieldEmpty(MODULE_NAME_FIELD)) {
            throw new ValidationException("Please provide moduleName");
        }

        // Role and module are resolved before the isActive test, so these lookups run even for
        // inactive links.
        Role role = CacheManager.getInstance().getRole(entityDTO.getAsInteger(ROLE_ID_FIELD));
        LicenseModule licenseModule = LicenseModule.fromString(entityDTO.getAsString(MODULE_NAME_FIELD));

        // Inactive links may name any module; RoleSystemLogic likewise counts only rows with
        // isActive=1 when it checks portal-only roles.
        if (!entityDTO.isActive()) {
            return;
        }

        if (role.isPortalAccessOnly() && !LicenseModule.PORTAL.equals(licenseModule)) {
            throw new ValidationException(String.format("Module %s is illegal for portal access only role %s", licenseModule.getModuleName(),
                    role.getDisplayName()));
        }
    }

}
