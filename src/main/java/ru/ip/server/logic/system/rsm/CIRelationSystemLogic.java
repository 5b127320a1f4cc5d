/*
 * Save hooks for "cirelation" links between two CIs. Each end is given by a type id and a CI id:
 * the up end in ciType1/ci1 and the down end in ciType2/ci2. Before an insert, or an update that
 * moves any end, CIRelationUtils checks the link for recursion. After insert, update and delete,
 * RSMUtils recomputes the parameters of the up CI. isChanged gates both update hooks, so an edit
 * that keeps all four end fields skips the check and the recalculation.
 */
package ru.ip.server.logic.system.rsm;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.module.cms.CIRelationUtils;
import ru.ip.server.module.cms.RSMUtils;
import ru.ip.server.module.itsm.ITSMTrialUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Связи КЕ
 */
@SystemTableName(name = "cirelation")
public class CIRelationSystemLogic implements SystemLogicInterface {

    /**
     * Field names of the two ends. The up end is the one whose parameters are recomputed.
     */
    public static final String UP_CI_TYPE_FIELD = "ciType1";
    public static final String UP_CI_ID = "ci1";
    public static final String DOWN_CI_TYPE_FIELD = "ciType2";
    public static final String DOWN_CI_ID = "ci2";

    /**
     * Проверить цикличность связи до сохранения.
     */
    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        CIRelationUtils.validateRecursiveRelations(entityDTO.getAsInteger(UP_CI_TYPE_FIELD), entityDTO.getAsInteger(UP_CI_ID), entityDTO.getAsInteger(DOWN_CI_TYPE_FIELD), entityDTO.getAsInteger(DOWN_CI_ID));
    }

    /**
     * Пересчитать параметры у вышестоящего КЕ после изменения связи.
     */
    @Override
    public void afterInsert(EntityDTO entityDTO) {
        RSMUtils.updateParameters(entityDTO.getAsInteger(UP_CI_TYPE_FIELD), entityDTO.getAsInteger(UP_CI_ID));
        // The trial use is reported only after the recalculation.
        ITSMTrialUtils.trackTrialUsage(ContextUtils.getWorkspaceId(), "cms_mgmt");
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        if (isChanged(entityDTO, oldEntityDTO)) {
            CIRelationUtils.validateRecursiveRelations(entityDTO.getAsInteger(UP_CI_TYPE_FIELD), entityDTO.getAsInteger(UP_CI_ID), entityDTO.getAsInteger(DOWN_CI_TYPE_FIELD), entityDTO.getAsInteger(DOWN_CI_ID));
        }
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        if (isChanged(entityDTO, oldEntityDTO)) {
            // The old up CI is recomputed first, because it may have lost this link, and then the
            // new one. If only the down end changed, the same CI is recomputed twice.
            RSMUtils.updateParameters(oldEntityDTO.getAsInteger(UP_CI_TYPE_FIELD), oldEntityDTO.getAsInteger(UP_CI_ID));
            RSMUtils.updateParameters(entityDTO.getAsInteger(UP_CI_TYPE_FIELD), entityDTO.getAsInteger(UP_CI_ID));
        }
    }

    @Override
    public void afterDelete(EntityDTO entityDTO) {
        // On delete only the up CI from the deleted record's values is recomputed.
        RSMUtils.updateParameters(entityDTO.getAsInteger(UP_CI_TYPE_FIELD), entityDTO.getAsInteger(UP_CI_ID));
    }

    // внутренние для сохранения =============================================================================
    private boolean isChanged(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        Integer oldUpTypeId = oldEntityDTO.getAsInteger(UP_CI_TYPE_FIELD);
        Integer oldUpId = oldEntityDTO.getAsInteger(UP_CI_ID);
        Integer oldDownTypeId = oldEntityDTO.getAsInteger(DOWN_CI_TYPE_FIELD);
        Integer oldDownId = oldEntityDTO.getAsInteger(DOWN_CI_ID);

        Integer newUpTypeId = entityDTO.getAsInteger(UP_CI_TYPE_FIELD);
        Integer newUpId = entityDTO.getAsInteger(UP_CI_ID);
        Integer newDownTypeId = entityDTO.getAsInteger(DOWN_CI_TYPE_FIELD);
        Integer newDownId = entityDTO.getAsInteger(DOWN_CI_ID);

        // Compares values with Integer.equals. The old values are dereferenced, so each of the
        // four fields must be set on the stored record, or a NullPointerException follows. A null
        // new value counts as changed. Example: ci2 going from 10 to 11 gives true.
        return (!oldUpTypeId.equals(newUpTypeId) || !oldUpId.equals(newUpId) || !oldDownTypeId.equals(newDownTypeId) || !oldDownId.equals(newDownId));
    }
}
