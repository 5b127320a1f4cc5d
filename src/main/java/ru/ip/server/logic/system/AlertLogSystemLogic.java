/*
 * On update of an alertlog row, reschedules the row's alert once the row stops requiring
 * attention; the other hooks do nothing.
 */
package ru.ip.server.logic.system;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.alert.Alert;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "alertlog")
public class AlertLogSystemLogic implements SystemLogicInterface {
    /**
     * These columns hold the type id and the id of the record the log row refers to; they are
     * passed to QueryUtils.getRecordById.
     */
    public static final String ENTITY_TYPE_ID_FIELD = "ENTITYTYPEID";
    public static final String ENTITY_ID_FIELD = "ENTITYID";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {

    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Runs only on a change from true to false, with a missing value read as false; null to
        // false or true to true does nothing.
        if (oldRecord.getAsBooleanNullSub("ISREQUIREATTENTION", false) && !entityDTO.getAsBooleanNullSub("ISREQUIREATTENTION", false)) {
            EntityDTO entityRecord = QueryUtils.getRecordById(entityDTO.getAsInteger(ENTITY_TYPE_ID_FIELD), entityDTO.getAsInteger(ENTITY_ID_FIELD));
            Alert alert = CacheManager.getInstance().getAlert(entityDTO.getAsInteger("ALERTID"));
            alert.scheduleAlert(entityRecord);
        }
    }
}
