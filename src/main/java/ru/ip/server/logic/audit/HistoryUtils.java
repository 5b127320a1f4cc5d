/*
 * Helpers for history tables. They decide whether an entity type is itself a history table,
 * resolve a workspace's shared history entity type, create an individual history table through
 * HistoryCopyUtils, and move an entity type's rows out of system.history into its individual table
 * with raw SQL run by DDLEngine. The migration and HistorySettings both locate the individual
 * table as the base table name plus HISTORY_SUFFIX.
 */
package ru.ip.server.logic.audit;

import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class HistoryUtils {

    /**
     * The suffix goes through toSystemCase so that it matches table names converted the same way
     * in isHistoryTableName.
     */
    public static final String HISTORY_SUFFIX = CommonUtils.toSystemCase("_history");

    public static final String RELATED_HISTORY_LIST_FIELD_NAME = "relatedHistoryList";

    private HistoryUtils() {
    }

    /**
     * Создание записи таблицы "отдельной" истории для заданной сущности.
     */
    public static void createIndividualHistoryTable(EntityDTO entityTypeDTO) {
        // History types themselves and the ENTITYTYPE table never get an individual history table;
        // their flag is reset to false instead.
        if (isHistoryEntityType(entityTypeDTO) || entityTypeDTO.getAsString("tableName").equalsIgnoreCase("ENTITYTYPE"))
            entityTypeDTO.set("isIndividualHistory", false);
        else HistoryCopyUtils.cloneHistoryTable(entityTypeDTO);
    }

    public static Boolean isHistoryEntityType(EntityDTO entityTypeDTO) {
        return isHistoryEntityTypeId(entityTypeDTO.getAsInteger("baseEntityTypeId"))
                || isHistoryTableName(entityTypeDTO.getAsString("tableName"));
    }

    public static Boolean isHistoryEntityTypeId(Integer baseEntityTypeId) {
        return EntityNameConstants.SYS_HISTORY.equals(baseEntityTypeId);
    }

    public static Boolean isHistoryTableName(String tableName) {
        // Example: "HISTORY" or a name ending in "_history" after toSystemCase gives true; null
        // gives false.
        return tableName != null
                && ("history".equalsIgnoreCase(tableName) || CommonUtils.toSystemCase(tableName).endsWith(HISTORY_SUFFIX));
    }

    /**
     * Runs only when isIndividualHistory is set. The copy must come before the delete, because it
     * selects the same rows from system.history by entitytype_id.
     */
    public static void moveEntityTypeHistoryToIndividualHistoryTable(Integer entityTypeId) {
        EntityDTO entityType = QueryUtils.getRecordById("ENTITYTYPE", entityTypeId);
        if (entityType.getAsBooleanNullSub("isIndividualHistory", false)) {
            // move all records to entity type specific table
            DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, builtMigrateHistoryQuery(entityType));
            // delete records from history with entityTypeId
            DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, "delete from system.history where entitytype_id = " + entityTypeId);
        }
    }

    /**
     * Builds an INSERT ... SELECT that fills the key column from the table's sequence and copies
     * every other physical column under the same SQL name. Example: key id, columns a and b,
     * sequence s gives "insert into ws.t (id, a, b) select nextval('s'), a, b from system.history
     * where entitytype_id = 5".
     */
    private static String builtMigrateHistoryQuery(EntityDTO entityType) {
        String individualHistoryTableName = entityType.getAsString("tablename") + HISTORY_SUFFIX;
        EntityDescription historyDescription = CacheManager.getInstance().getEntityDescription(individualHistoryTableName);
        String sqlFieldNames = historyDescription.getPhysicalFieldList().values().stream()
                .filter(entityField -> !entityField.getFieldName().equalsIgnoreCase(historyDescription.getKeyFieldName()))
                .map(EntityField::getSqlFieldName)
                .collect(Collectors.joining(", "));

        return "insert into "
                + CacheManager.getInstance().getWorkspace(entityType.getWorkspaceId()).getShortName() + "."
                + historyDescription.getSqlTableMain()
                + " (" + historyDescription.getKeySqlFieldName() + ", " + sqlFieldNames + ")"
                + " select nextval('" + historyDescription.getSequenceName() + "'), " + sqlFieldNames
                + " from system.history"
                + " where entitytype_id = " + entityType.getKeyValue();
    }

    /**
     * Returns the id of the workspace's own "history" entity type, or SYS_HISTORY when the
     * workspace has none.
     */
    public static Integer getWorkspaceHistoryEntityTypeId(Integer workspaceId) {
        EntityDTO entityDTO = getWorkspaceHistoryEntityType(workspaceId);
        if (!CommonUtils.isEmpty(entityDTO))
            return entityDTO.getId();
        return EntityNameConstants.SYS_HISTORY;
    }

    public static EntityDTO getWorkspaceHistoryEntityType(Integer workspaceId) {
        return QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("tableName=:_hist_name and workspaceId=:_ws_id")
                .bind("_hist_name", "history")
                .bind("_ws_id", workspaceId)
                .getRecord();
    }

}
