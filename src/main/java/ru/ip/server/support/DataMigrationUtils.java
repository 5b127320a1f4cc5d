/*
 * Copies all rows between entity types that share a physical table in two workspaces, using raw
 * SQL run in one call under the system workspace id. moveDataWS2WS pairs the types by table name
 * and passes each pair to moveDataEntity2Entity. That method splits the physical fields by SQL
 * batch into the main table and the attribute table, truncates the destination tables, copies with
 * insert-select, and repoints comments and calendar events to the new type id.
 */
package ru.ip.server.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class DataMigrationUtils {

    private static final Log log = Log.getLogger(DataMigrationUtils.class.getName());

    public static final Integer TMPL_WS_ID = 2;
    public static final Integer DEMO_WS_ID = 34;

    private DataMigrationUtils() {
    }

    public static void moveDataWS2WS(Integer srcWsId, Integer dstWsId) {

        // pairs entity types of both workspaces by table name
        Map<Integer, Integer> etMap = QueryUtils.selectSql("select tpl.entitytype_id src, dmo.entitytype_id dst from system.ipentitytype tpl join" +
                " system.ipentitytype dmo on tpl.table_name = dmo.table_name and tpl.workspace_id="+srcWsId+" and dmo.workspace_id = " + dstWsId).getMapIntInt("src", "dst");

        // The inner join skips table names found in only one workspace; an exception on one pair
        // stops the pairs after it.
        for (Map.Entry<Integer, Integer> eMap : etMap.entrySet()) {
            moveDataEntity2Entity(eMap.getKey(), eMap.getValue());
        }
    }

    public static void moveDataEntity2Entity(Integer fromEntityTypeId, Integer toEntityTypeId) {
        EntityDescription srcEntityDesc = CacheManager.getInstance().getEntityDescription(fromEntityTypeId);

        log.info("Copy data from " + fromEntityTypeId + " to "+ toEntityTypeId + " (" + srcEntityDesc.getTableName()+")");

        // With an empty source, nothing is truncated, so the destination keeps its data.
        if (QueryUtils.select().from(srcEntityDesc).where("1=1").getCount() < 1) {
            log.info("NO Data to COPY");
            return;
        }

        EntityDescription dstEntityDesc = CacheManager.getInstance().getEntityDescription(toEntityTypeId);
        // This guard ensures the column lists built from the source also fit the destination
        // table.
        if (!srcEntityDesc.getTableName().equalsIgnoreCase(dstEntityDesc.getTableName())) {
            throw new ServerException("TableNames arnt same!");
        }

        Map<String, EntityField> physFieldNames = srcEntityDesc.getPhysicalFieldList();

        List<String> b0SqlFields = new ArrayList<>();
        List<String> b1SqlFields = new ArrayList<>();
        // The attribute list starts with the key column and BATCH, then takes every field of a
        // nonzero batch; fields A (batch 0) and B (batch 1) give main "A" and attribute "key,
        // BATCH, B".
        b1SqlFields.add(srcEntityDesc.getKeyEntityField().getSqlFieldName());
        b1SqlFields.add("BATCH");
        for (EntityField eField : physFieldNames.values()) {
            if (eField.getSqlBatch() == 0) {
                b0SqlFields.add(eField.getSqlFieldName());
            } else {
                b1SqlFields.add(eField.getSqlFieldName());
            }
        }

        List<String> sqlCommandList = new ArrayList<>();

        // Truncating first means destination rows are replaced, not merged.
        sqlCommandList.add("truncate table " + dstEntityDesc.getSqlFullTableName(0));
        sqlCommandList.add(getCopyCommand(dstEntityDesc.getSqlFullTableName(0), b0SqlFields, srcEntityDesc.getSqlFullTableName(0)));

        // The attribute table is copied only when the source has one, and then table index 1 is
        // used on both sides.
        if (srcEntityDesc.getSqlTableAttr() != null) {
            sqlCommandList.add("truncate table " + dstEntityDesc.getSqlFullTableName(1));
            sqlCommandList.add(getCopyCommand(dstEntityDesc.getSqlFullTableName(1), b1SqlFields, srcEntityDesc.getSqlFullTableName(1)));
        }
        // Comments and calendar events are keyed by type id, so they are reassigned to follow the
        // copied rows.
        sqlCommandList.add("update system.comment set entitytype_id="+toEntityTypeId+" where entitytype_id="+fromEntityTypeId);
        sqlCommandList.add("update system.ipcalendarevent set entitytype_id="+toEntityTypeId+" where entitytype_id="+fromEntityTypeId);

        // All commands are passed together and run in list order.
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, sqlCommandList);
    }

    public static String getCopyCommand(String dstTable, List<String> fieldNames, String srcTable) {
        // The same column list is used on both sides, so positions match; fields [a, b] with
        // tables T2 and T1 give "INSERT INTO T2 (a, b) select a, b FROM T1".
        return "INSERT INTO " + dstTable + " (" + StringUtils.join(fieldNames, ", ") + ")\n" +
               " select " + StringUtils.join(fieldNames, ", ") + " FROM " + srcTable;
    }
}
