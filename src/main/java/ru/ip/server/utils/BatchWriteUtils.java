/*
 * Wraps the composite table DAO for batch writes. Each method resolves the table name to its
 * cached EntityDescription and passes the records, a where clause or ids to the matching DAO call.
 * Insert, update and the record-list delete do nothing for an empty list. Delete by query and
 * delete by ids first run a guard that refuses tables of the system workspace unless they are
 * allowed by entity type id or table name. The record-list delete does not run that guard.
 */
package ru.ip.server.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;

public class BatchWriteUtils {

    private BatchWriteUtils() {
    }

    public static void insertRecords(String tableName, List<EntityDTO> recordList) {
        // Returns before the cache lookup, so an empty list never reaches the DAO.
        if (CommonUtils.isEmpty(recordList))
            return;

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        DBFactory.getInstance().getCompositeTableDAO().batchInsert(entityDescription, recordList);
    }

    public static void updateRecords(String tableName, List<EntityDTO> recordList) {
        if (CommonUtils.isEmpty(recordList))
            return;

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        DBFactory.getInstance().getCompositeTableDAO().batchUpdate(entityDescription, recordList);
    }

    public static void deleteRecords(String tableName, List<EntityDTO> recordList) {
        if (CommonUtils.isEmpty(recordList))
            return;

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        DBFactory.getInstance().getCompositeTableDAO().batchDelete(entityDescription, recordList);
    }

    public static int deleteRecordsByQuery(String tableName, String whereQuery) {
        // Delegates with an empty, mutable bindings map; returns the DAO's count of deleted rows.
        return deleteRecordsByQuery(tableName, whereQuery, new HashMap<>());
    }

    /**
     * The where clause goes to the DAO as given, with the bindings passed alongside; there is no
     * empty check, so the guard runs on every call.
     */
    public static int deleteRecordsByQuery(String tableName, String whereQuery, Map<String, Object> bindings) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        validateBatchDeleteTableName(entityDescription);
        return DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(entityDescription, whereQuery, bindings);
    }

    public static int deleteRecordsByIds(String tableName, List<Integer> ids) {
        // An empty id list returns 0 before the cache lookup and the guard.
        if (CommonUtils.isEmpty(ids))
            return 0;

        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        validateBatchDeleteTableName(entityDescription);
        return DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByIds(entityDescription, ids);
    }

    /**
     * Throws only when all three tests hold: the table is in the system workspace, its entity type
     * id is not allowed, and its table name is not allowed. For example, a system table named
     * "button" passes by name, and any table outside the system workspace passes.
     */
    private static void validateBatchDeleteTableName(EntityDescription entityDescription) {
        // A match on entity type id alone is enough to pass.
        List<Integer> allowedSystemTablesIds = Arrays.asList(
                EntityNameConstants.SYS_HISTORY,
                EntityNameConstants.SYS_COMMENT,
                EntityNameConstants.ALERTLOG,
                EntityNameConstants.DEAMONJOB
        );
        // Table names here are compared with exact, case-sensitive string equality.
        List<String> allowedSystemTablesNames = Arrays.asList(
                "wizardentitytransitionlog",
                "entity_wizard_step_state",
                "workflowstep",
                "workflowtransitionaccess",
                "workflowtransitionrule",
                "entitytransitionlog",
                "button",
                "entitynotification",
                "calendarevent",
                "rule_history",
                "user_history",
                "entityfield_history",
                "classlibrary_history",
                "dataforkafka",
                "entitytransitionwait",
                "usermessage",
                "sys_file_download_log"
        );
        if (CommonUtils.isSame(entityDescription.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID)
                && !allowedSystemTablesIds.contains(entityDescription.getEntityTypeId())
                && !allowedSystemTablesNames.contains(entityDescription.getTableName())
        ) {
            throw new ServerException("Batch delete records from table " + entityDescription.getTableName() + " is not supported");
        }

    }

}
