/*
 * Keeps and queries the COPYLOG entity, where each row links a source record to its copy in a
 * destination workspace. addCopyLog writes one row per copy. The getDestination methods filter by
 * destination workspace and source entity type, and by source ids when given, to return a single
 * id, a list, or a source-to-destination map. getSourceEntityId does the reverse lookup by
 * destination type and id. getEntityFieldIdMapping maps field ids between workspaces with raw SQL
 * on the system entity tables rather than through COPYLOG.
 */
package ru.ip.server.utils;

import java.util.List;
import java.util.Map;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;

/** Copy log utils */
public class CopyLogUtils {
    /**
     * Used only for the warning about a null source id.
     */
    private static final Log log = Log.getLogger(CopyLogUtils.class.getName());

    private CopyLogUtils() {
        // private
    }

    /**
     * Add copy log record
     *
     * @param srcEntityTypeId source entity type id
     * @param srcEntityId     source entity id
     * @param dstEntityId     dest entity id
     * @param dstWorkspaceId  dest workspace id
     */
    public static void addCopyLog(Integer srcEntityTypeId, Integer srcEntityId, Integer dstEntityId, Integer dstWorkspaceId) {
        // The destination entity type is set to the source type, so a copy is recorded as having
        // the same entity type as its source; the row is written with DatabaseUtils.directInsert.
        EntityDTO copyLog = new EntityDTO(EntityNameConstants.COPYLOG);
        copyLog.set("sourceEntityTypeId", srcEntityTypeId);
        copyLog.set("sourceEntityId", srcEntityId);
        copyLog.set("destEntityTypeId", srcEntityTypeId);
        copyLog.set("destEntityId", dstEntityId);
        copyLog.set("destWorkspaceId", dstWorkspaceId);
        DatabaseUtils.directInsert(copyLog);
    }

    /**
     * Get destination entity id by source entity id
     *
     * @param entityTypeId  source entity type id
     * @param srcEntityId   source entity id
     * @param dstWorkspaceId destination workspace id
     * @return destination entity id
     */
    public static Integer getDestinationEntityId(Integer entityTypeId, Integer srcEntityId, Integer dstWorkspaceId) {
        // A null source id is logged as a warning and returns null without running a query.
        if (srcEntityId == null) {
            log.warn("getDestinationEntityId srcEntityId is NULL for srcEntityTypeId=" + entityTypeId + " (dstWorkspaceId=" + dstWorkspaceId + ") return null as destinationId");
            return null;
        }

        // Matches on destination workspace, source type and source id; the destination entity type
        // is not part of the filter.
        EntityDTO copyLogRecord = QueryUtils.select().from(EntityNameConstants.COPYLOG)
                .where("destWorkspaceId=:_dst_ws_id AND sourceEntityTypeId=:_src_et_id AND sourceEntityId=:_src_e_id")
                .bind("_dst_ws_id", dstWorkspaceId)
                .bind("_src_et_id", entityTypeId)
                .bind("_src_e_id", srcEntityId).getRecord();
        // No matching row means the record was not copied into that workspace, and null is
        // returned.
        if (!CommonUtils.isEmpty(copyLogRecord)) {
            return copyLogRecord.getAsInteger("destEntityId");
        }
        return null;
    }

    public static Integer getDestinationEntityId(String tableName, Integer srcEntityId, Integer dstWorkspaceId) {
        // Resolves the table name to its entity type id through the cached entity description,
        // then uses the integer overload, including its null-source check.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return getDestinationEntityId(eDescription.getEntityTypeId(), srcEntityId, dstWorkspaceId);
    }

    public static List<Integer> getDestinationEntityIds(Integer entityTypeId, List<Integer> srcEntityIds, Integer dstWorkspaceId) {
        // Source ids that have no copy in the workspace add nothing, so the list can be shorter
        // than srcEntityIds.
        return QueryUtils.select().from(EntityNameConstants.COPYLOG)
                .where("destWorkspaceId=:_dst_ws_id AND sourceEntityTypeId=:_src_et_id AND sourceEntityId in (:_src_e_ids)")
                .bind("_dst_ws_id", dstWorkspaceId)
                .bind("_src_et_id", entityTypeId)
                .bind("_src_e_ids", srcEntityIds).getIntegerList("destEntityId");
    }

    public static Map<Integer, Integer> getDestinationEntityIdMapping(Integer entityTypeId, List<Integer> srcEntityIds, Integer dstWorkspaceId) {
        // Keyed by source id; sources without a copy in the workspace are absent from the map.
        return QueryUtils.select().from(EntityNameConstants.COPYLOG)
                .where("destWorkspaceId=:_dst_ws_id AND sourceEntityTypeId=:_src_et_id AND sourceEntityId in (:_src_e_ids)")
                .bind("_dst_ws_id", dstWorkspaceId)
                .bind("_src_et_id", entityTypeId)
                .bind("_src_e_ids", srcEntityIds).getMapIntInt("sourceEntityId", "destEntityId");
    }

    public static Map<Integer, Integer> getDestinationEntityIdMapping(Integer entityTypeId, Integer dstWorkspaceId) {
        // Returns every recorded copy of the given entity type into the workspace, keyed by source
        // id.
        return QueryUtils.select().from(EntityNameConstants.COPYLOG)
                .where("destWorkspaceId=:_dst_ws_id AND sourceEntityTypeId=:_src_et_id")
                .bind("_dst_ws_id", dstWorkspaceId)
                .bind("_src_et_id", entityTypeId).getMapIntInt("sourceEntityId", "destEntityId");
    }

    /**
     * Get entity field id mapping between source and destination workspaces
     *
     * @param srcFieldIds    source field ids
     * @param dstWorkspaceId destination workspace id
     * @return entity field id mapping
     */
    public static Map<Integer, Integer> getEntityFieldIdMapping(List<Integer> srcFieldIds, Integer dstWorkspaceId) {
        // Pairs each source field with a field of the same name on a type with the same table name
        // in the destination workspace; because the filter is on dest_ef.workspace_id, source
        // fields with no such match produce no row.
        String mappingQuery = "select src_ef.entityfield_id src_field_id, dest_ef.entityfield_id dest_field_id \n" +
                "from system.ipentityfield src_ef join system.ipentitytype src_et on src_ef.entitytype_id = src_et.entitytype_id \n" +
                "left join system.ipentityfield dest_ef on dest_ef.field_name = src_ef.field_name \n" +
                "join system.ipentitytype dest_et on dest_ef.entitytype_id = dest_et.entitytype_id \n" +
                "where dest_et.table_name = src_et.table_name \n" +
                "and dest_ef.workspace_id=:_dest_ws_id and src_ef.entityfield_id in (:_ef_ids)";
        return QueryUtils.selectSql(mappingQuery).bind("_dest_ws_id", dstWorkspaceId).bind("_ef_ids", srcFieldIds)
                .getMapIntInt("src_field_id", "dest_field_id");
    }

    public static Integer getSourceEntityId(Integer dstEntityTypeId, Integer dstEntityId) {
        // Unlike the forward lookups, this one does not filter by workspace; it matches only the
        // destination type and id.
        EntityDTO copyLogRecord = QueryUtils.select().from(EntityNameConstants.COPYLOG)
                .where("destEntityTypeId=:_dst_et_id AND destEntityId=:_dst_e_id")
                .bind("_dst_et_id", dstEntityTypeId)
                .bind("_dst_e_id", dstEntityId).getRecord();
        if (!CommonUtils.isEmpty(copyLogRecord)) {
            return copyLogRecord.getAsInteger("sourceEntityId");
        }
        return null;
    }
}
