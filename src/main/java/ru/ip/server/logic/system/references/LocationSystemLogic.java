/*
 * Save hooks for the "r_location" table. After each insert they report one use of the "ref_mgmt"
 * trial feature for the current workspace. Every other hook is empty.
 */
package ru.ip.server.logic.system.references;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.module.itsm.ITSMTrialUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Местоположение
 */
@SystemTableName(name = "r_location")
public class LocationSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDto) {
    }

    @Override
    public void afterInsert(EntityDTO entityDto) {
        // The org-unit and work-group hooks send the same "ref_mgmt" key, so inserts into any of
        // these three tables count toward one feature.
        ITSMTrialUtils.trackTrialUsage(ContextUtils.getWorkspaceId(), "ref_mgmt");
    }

    @Override
    public void beforeUpdate(EntityDTO entityDto, EntityDTO oldEntityDto) {
    }

    @Override
    public void afterUpdate(EntityDTO entityDto, EntityDTO oldEntityDto) {
    }

}
