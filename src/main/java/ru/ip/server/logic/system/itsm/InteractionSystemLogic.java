/*
 * Save hooks for the "interaction" table, bound through the SystemTableName annotation. Only the
 * after-insert hook does any work: it reports one use of the "service_desk" trial feature for the
 * current workspace. The other hooks leave the record unchanged.
 */
package ru.ip.server.logic.system.itsm;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.module.itsm.ITSMTrialUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Обращение
 */
@SystemTableName(name = InteractionSystemLogic.TABLE_NAME)
public class InteractionSystemLogic implements SystemLogicInterface {

    /**
     * The annotation reads this constant, so the table binding follows any change made here.
     */
    public static final String TABLE_NAME = "interaction";

    @Override
    public void beforeInsert(EntityDTO entityDto) {
    }

    @Override
    public void afterInsert(EntityDTO entityDto) {
        // The workspace id comes from the current context, not from the inserted record.
        ITSMTrialUtils.trackTrialUsage(ContextUtils.getWorkspaceId(), "service_desk");
    }

    @Override
    public void beforeUpdate(EntityDTO entityDto, EntityDTO oldEntityDto) {
    }

    @Override
    public void afterUpdate(EntityDTO entityDto, EntityDTO oldEntityDto) {
    }

}
