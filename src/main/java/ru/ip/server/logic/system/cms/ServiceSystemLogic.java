/*
 * Hooks for rows of the service table: only the after-insert hook does work, recording trial usage
 * under the cms_mgmt key for the current workspace, while the before-insert and both update hooks
 * leave the entity untouched.
 */
package ru.ip.server.logic.system.cms;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.module.itsm.ITSMTrialUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Логика бизнес-процессов для таблицы service
 */
@SystemTableName(name = "service")
public class ServiceSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entity) {
    }

    @Override
    public void afterInsert(EntityDTO entity) {
        ITSMTrialUtils.trackTrialUsage(ContextUtils.getWorkspaceId(), "cms_mgmt");
    }

    @Override
    public void beforeUpdate(EntityDTO entity, EntityDTO oldEntity) {
    }

    @Override
    public void afterUpdate(EntityDTO entity, EntityDTO oldEntity) {
    }

}
