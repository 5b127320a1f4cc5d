/*
 * Before insert and update of a "citype" record, a missing tableName is filled from the entity
 * description of the chosen entityType. After an insert, one "cms_mgmt" trial use is reported for
 * the current workspace.
 */
package ru.ip.server.logic.system.rsm;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.module.itsm.ITSMTrialUtils;
import ru.ip.server.utils.ContextUtils;

/**
 * Тип КЕ
 */
@SystemTableName(name = "citype")
public class CITypeSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO ciTypeDTO) {
        beforeSave(ciTypeDTO);
    }

    @Override
    public void afterInsert(EntityDTO ciTypeDTO) {
        ITSMTrialUtils.trackTrialUsage(ContextUtils.getWorkspaceId(), "cms_mgmt");
    }

    @Override
    public void beforeUpdate(EntityDTO ciTypeDTO, EntityDTO oldRecord) {
        beforeSave(ciTypeDTO);
    }

    @Override
    public void afterUpdate(EntityDTO ciTypeDTO, EntityDTO oldRecord) {
    }

    private void beforeSave(EntityDTO entityDTO) {
        // A tableName that is already set is never overwritten. If neither field is set, the
        // record is saved without a table name.
        if (entityDTO.isFieldEmpty("tableName")) {
            if (!entityDTO.isFieldEmpty("entityType")) {
                // entityType is read as an integer id for the cached entity description.
                EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getAsInteger("entityType"));
                entityDTO.set("tableName", entityDescription.getTableName());
            }
        }
    }
}
