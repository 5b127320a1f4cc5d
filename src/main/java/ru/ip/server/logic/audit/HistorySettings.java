/*
 * Holds one entity type's audit configuration, read once in the constructor from its ENTITYTYPE
 * record: whether auditing is on, which entity type receives its history rows, and which fields
 * are audited. HistoryEngine gets instances through CacheManager.getHistorySettings and reads only
 * the getters.
 */
package ru.ip.server.logic.audit;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

/**
 * Аудит. Настройки для таблицы:
 * - включен ли аудит;
 * - идентификатор таблицы аудита;
 * - список полей для аудита.
 */
public class HistorySettings {
    private static final Log log = Log.getLogger(HistorySettings.class.getName());

    /**
     * These fields stay null, and auditFields stays empty, when the entity type record is not
     * found.
     */
    private Integer entityTypeId;
    private Integer historyEntityTypeId;
    private Boolean isAuditOn;
    private List<String> auditFields = new ArrayList<>();

    public HistorySettings(Integer entityTypeId) {
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        if (!entityType.isEmpty()) {
            Integer workspaceId = entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID);
            this.entityTypeId = entityType.getId();
            // A null isAuditOn column counts as false.
            this.isAuditOn = entityType.getAsBooleanNullSub("isAuditOn",false);
            // With isIndividualHistory set, history goes to the entity type named after this table
            // plus HISTORY_SUFFIX. Otherwise it goes to the workspace's shared history type,
            // falling back to SYS_HISTORY.
            this.historyEntityTypeId = entityType.getAsBooleanNullSub("isIndividualHistory", false) ? getIndividualHistoryTableId(entityType) : HistoryUtils.getWorkspaceHistoryEntityTypeId(workspaceId);

            if (isAuditOn) {
                try {
                    // Only fields flagged for audit that are not virtual are compared by
                    // processUpdateHistory.
                    this.auditFields = QueryUtils.select("fieldName")
                            .from(EntityNameConstants.ENTITYFIELD)
                            .where("ISAUDITON=1 and ISVIRTUAL=0 and ENTITYTYPEID="+entityTypeId).getStringList();
                } catch (Exception e) {
                    // If the field query fails, auditing is switched off for this instance, so
                    // updates write no history.
                    isAuditOn = false;
                    log.warn("Unable to initialize AuditSettings for EntityType # " + entityTypeId + ". isAuditOn turned OFF. Exception: " + e.toString(), e);
                }
            }
        } else {
            log.warn("EntityType with ID (" + entityTypeId + ") not found.");
        }
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Boolean getIsAuditOn() {
        return isAuditOn;
    }

    public List<String> getAuditFields() {
        return auditFields;
    }

    public Integer getHistoryEntityTypeId() {
        return historyEntityTypeId;
    }

    @Override
    public String toString() {
        return "AuditSettings [entityTypeId=" + entityTypeId + ", auditTableName=" + historyEntityTypeId + ", isAuditOn=" + isAuditOn
                + ", auditFields=" + auditFields + "]";
    }

    /**
     * Looks up, in the same workspace, the entity type whose name is the base tableName followed
     * by HISTORY_SUFFIX.
     */
    private Integer getIndividualHistoryTableId(EntityDTO entityType) {
        return CacheManager.getInstance().getEntityTypeId(entityType.getWorkspaceId(), entityType.getAsString("tableName") + HistoryUtils.HISTORY_SUFFIX);
    }
}
