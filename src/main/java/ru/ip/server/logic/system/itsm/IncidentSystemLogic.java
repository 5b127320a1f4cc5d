/*
 * Save hooks for the "incident" table, bound through the SystemTableName annotation. Only the
 * after-insert hook does any work: it reports one use of the "incident_mgmt" trial feature for the
 * current workspace. The other hooks leave the record as it is.
 */
package ru.ip.server.logic.system.itsm;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.module.itsm.ITSMTrialUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Инцидент
 */
@SystemTableName(name = IncidentSystemLogic.TABLE_NAME)
public class IncidentSystemLogic implements SystemLogicInterface {

    /**
     * The annotation reads this constant, so the table binding follows any change made here.
     */
    public static final String TABLE_NAME = "incident";

    @Override
    public void beforeInsert(EntityDTO entityDto) {
    }

    @Override
    public void afterInsert(EntityDTO entityDto) {
        // The workspace id comes from the current context, not from the inserted record.
        ITSMTrialUtils.trackTrialUsage(ContextUtils.getWorkspaceId(), "incident_mgmt");
    }

    @Override
    public void beforeUpdate(EntityDTO entityDto, EntityDTO oldEntityDto) {
    }

    @Override
    public void afterUpdate(EntityDTO entityDto, EntityDTO oldEntityDto) {
    }

}
