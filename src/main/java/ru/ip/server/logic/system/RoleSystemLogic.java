/*
 * Maintains role records and their module links. After each insert and update it makes sure a
 * sys_rolemodule row links the role to the PORTAL module. Before an update that sets
 * isPortalAccessOnly, it refuses if the role still has active non-portal module links. Before
 * delete it refuses while the role is referenced from the user table or from USERROLE.
 */
package ru.ip.server.logic.system;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "role")
public class RoleSystemLogic implements SystemLogicInterface {

    /**
     * Placeholders: role display name, number of referencing rows, table holding them.
     */
    private static final String DELETE_REF_ERROR_MSG = "Невозможно удалить роль %s т.к. она присвоена %s пользователям (см записи в таблице %s).";
    public static final String IS_PORTAL_ACCESS_ONLY_FIELD = "isPortalAccessOnly";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {

    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        // The new id is available here, which is why the portal link is added after insert and not
        // before.
        addRoleModule(entityDTO.getId(), LicenseModule.PORTAL.getModuleName());
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // A missing flag counts as false, so the module check is skipped.
        if (entityDTO.getAsBooleanNullSub(IS_PORTAL_ACCESS_ONLY_FIELD, false)) {
            // Counts active links to any module other than PORTAL. A role with active PORTAL and
            // one other active module gets 1 and is rejected.
            Integer nonPortalModulesCount = QueryUtils.select().from("sys_rolemodule")
                    .where("isActive=1 and " + "roleId=:_r_id and moduleName<>:_m_name")
                    .bind("_r_id", entityDTO.getId())
                    .bind("_m_name", CastUtils.toTypedBindingValue(LicenseModule.PORTAL.getModuleName(), SystemDataType.STRING))
                    .getCount();
            if (nonPortalModulesCount > 0) {
                throw new ValidationException("Role can't be 'portal access only' because it has non-portal modules associated.");
            }
        }
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // Repeated after update, so a role lacking the portal link gains it on its next save.
        addRoleModule(entityDTO.getId(), LicenseModule.PORTAL.getModuleName());
    }

    /**
     * call back on beforeDeletion
     *
     * @param entityDTO
     */
    @Override
    public void beforeDelete(EntityDTO entityDTO) {
        // The user table is checked first; USERROLE is only counted when no user holds the role
        // directly.
        Integer userCnt = QueryUtils.select().from(EntityNameConstants.USER)
                .where("roleId=:_r_id")
                .bind("_r_id", entityDTO.getId())
                .getCount();
        if (userCnt > 0) {
            throw new ValidationException(String.format(DELETE_REF_ERROR_MSG, entityDTO.getAsString(FieldNameConstants.DISPLAY_NAME), userCnt, "user"));
        }
        Integer userRoleCnt = QueryUtils.select().from("USERROLE")
                .where("roleId=:_r_id")
                .bind("_r_id", entityDTO.getId())
                .getCount();
        if (userRoleCnt > 0) {
            throw new ValidationException(String.format(DELETE_REF_ERROR_MSG, entityDTO.getAsString(FieldNameConstants.DISPLAY_NAME), userRoleCnt, "userrole"));
        }
    }

    private static void addRoleModule(Integer roleId, String moduleName) {
        // The lookup ignores isActive, so an existing inactive portal link counts as present and
        // no new row is inserted.
        EntityDTO roleModule = QueryUtils.select().from("sys_rolemodule")
                .where("roleId=:_r_id and moduleName=:_m_name")
                .bind("_r_id", roleId)
                .bind("_m_name", CastUtils.toTypedBindingValue(moduleName, SystemDataType.STRING))
                .getRecord();

        if (roleModule == null) {
            roleModule = new EntityDTO("sys_rolemodule");
            roleModule.set("roleId", roleId);
            roleModule.set("moduleName", moduleName);
            roleModule.doInsert();
        }
    }
}
