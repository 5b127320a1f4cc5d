package ru.ip.server.workspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.security.UserStatus;
import ru.ip.server.support.transport.UnloadDTO;
import ru.ip.server.support.transport.UnloadExportEngine;
import ru.ip.server.support.transport.UnloadImportEngine;
import ru.ip.server.support.transport.model.UnloadScript;
import ru.ip.server.support.transport.model.UnloadScriptEntry;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.CopyLogUtils;
import ru.ip.server.utils.QueryUtils;

public class WorkspaceCopyUtils {
    private static final Log log = Log.getLogger(WorkspaceCopyUtils.class.getName());

    private WorkspaceCopyUtils() {
    }

    /**
     * This method copy data, ci relations, ci params from one workspace to other
     */
    public static void copyDemoData(Integer srcWorkspaceId, Integer workspaceId) {
        // Process data
        UnloadScript unloadScript = createWorkspaceExportScript(srcWorkspaceId);
        copyWorkspaceData(srcWorkspaceId, unloadScript, workspaceId);

        copyCIRelations(srcWorkspaceId, workspaceId);
        copyCIParams(srcWorkspaceId, workspaceId);

        assignUsersToGroups(workspaceId);
    }

    /**
     * Generate export script for workspace
     *
     * @param srcWorkspaceId Source workspace id
     * @return export script
     */
    public static UnloadScript createWorkspaceExportScript(Integer srcWorkspaceId) {
        UnloadScript unloadScript = new UnloadScript();

        // Membership, relation and parameter tables are left out of the export; memberships are
        // rebuilt by assignUsersToGroups and relations and params by copyCIRelations and
        // copyCIParams, which remap their ids by short name.
        List<String> ignoreTableNames = Stream.of("workspace_user", "workgroup_user",
                "cirelation", "ciparam")
                .map(String::toLowerCase)
                .collect(Collectors.toList());

        Map<Integer, String> wsEntityTypeIds = QueryUtils.select()
                .from(EntityNameConstants.ENTITYTYPE)
                .where("lower(dsType)=lower(:_ds_type) and isActive=1 and workspaceId=:_ws_id and not lower(tableName) like '%history' and not lower(tableName) in (:_skip_names)")
                .bind("_ds_type", SourceType.TABLE.getName())
                .bind("_ws_id", srcWorkspaceId)
                .bind("_skip_names", ignoreTableNames)
                .getMapIntStr("entityTypeId", "tableName");

        List<String> processedTableNames = new ArrayList<>();
        List<Integer> entityTypeIdsToExport = getWorkspaceDependEntityTypeIds(srcWorkspaceId, new ArrayList<>());
        entityTypeIdsToExport.retainAll(wsEntityTypeIds.keySet());

        // Loop over dependency levels: each pass queues the tables whose references point only at
        // users or at tables already queued, so parents always precede children in the script.
        // Example: if B refers to A and A refers only to users, pass one queues A and pass two
        // queues B.
        while (!CommonUtils.isEmpty(entityTypeIdsToExport) && MapUtils.isNotEmpty(wsEntityTypeIds)) {
            entityTypeIdsToExport.forEach(entityTypeId -> {
                unloadScript.addScriptEntry(new UnloadScriptEntry(entityTypeId, "1=1"));

                // Record the table name so the next dependency query treats references to this
                // table as satisfied.
                processedTableNames.add(wsEntityTypeIds.get(entityTypeId));
                // Removing the id makes the loop stop once every active table has been queued,
                // even if the dependency query keeps returning ids.
                wsEntityTypeIds.remove(entityTypeId);
            });

            entityTypeIdsToExport = getWorkspaceDependEntityTypeIds(srcWorkspaceId, processedTableNames);
            // Keep only the tables still to queue, because the dependency query returns every table
            // that qualifies, the left-out ones and the ones from earlier passes too; without this
            // the loop would never end.
            entityTypeIdsToExport.retainAll(wsEntityTypeIds.keySet());
        }

        // add not depended tables to result scripts
        wsEntityTypeIds.keySet().forEach(entityTypeId -> unloadScript.addScriptEntry(new UnloadScriptEntry(entityTypeId, "1=1")));

        return unloadScript;
    }

    /**
     * Return list of table entity type ids for workspace, which have no reference fields
     * to tables other than users and allowedRefTableNames
     *
     * @param workspaceId    workspace id
     * @param allowedRefTableNames table names for which reference table will be ignored
     * @return list of entity type ids
     */
    public static List<Integer> getWorkspaceDependEntityTypeIds(Integer workspaceId, List<String> allowedRefTableNames) {
        List<String> enRefNames = new ArrayList<>();
        // References to users never block a table, because user values are remapped to the
        // destination owner instead of being copied.
        enRefNames.add(CommonUtils.toLowerCase("USER"));

        allowedRefTableNames.stream().filter(Objects::nonNull)
                .forEach(tableName -> enRefNames.add(CommonUtils.toLowerCase(tableName)));

        // A table counts as independent when none of its reference-widget fields, of the four
        // widget types listed, looks up a table outside the allowed names; history tables are
        // skipped in the inner check.
        String baseSqlQuery = "select et0.entitytype_id from system.ipentitytype et0\n" +
                "where et0.workspace_id=:_ws_id and et0.ds_type = 'table' and et0.entitytype_id not in (\n" +
                "  select distinct et.entitytype_id from \n" +
                "    system.ipentitytype et \n" +
                "    left join system.ipentityfield ef on et.entitytype_id=ef.entitytype_id\n" +
                "    left join system.ipfieldformat ff on ef.field_format_id = ff.field_format_id\n" +
                "  where \n" +
                "    et.workspace_id=:_ws_id and " +
                "lower(et.table_name) not like '%_history'\n" +
                "    and lower(ff.widget_type) in ('autocomplete', 'attachment', 'soft_autocomplete', 'autocomplete_tree')\n" +
                "    and ff.workspace_id=:_ws_id and lower(ff.lookup_entity) not in (:_ref_names)\n" +
                ")";

        return QueryUtils.selectSql(baseSqlQuery)
                .bind("_ws_id", workspaceId)
                .bind("_ref_names", enRefNames)
                .getIntegerList();
    }

    /**
     * Copy workspace data from source to destination workspace
     *
     * @param srcWorkspaceId source workspace id
     * @param unloadScript   export script
     * @param dstWorkspaceId destination workspace id
     */
    public static void copyWorkspaceData(Integer srcWorkspaceId, UnloadScript unloadScript, Integer dstWorkspaceId) {
        Map<String, String> shortNameMap = new HashMap<>();
        // The user mapping goes in first, so a later mapping with the same source short name
        // overwrites it.
        shortNameMap.putAll(copyWorkspaceUsers(srcWorkspaceId, dstWorkspaceId));
        shortNameMap.putAll(getCalendarShortNameMap(srcWorkspaceId, dstWorkspaceId));
        shortNameMap.putAll(getEntityTypeShortNameMap(srcWorkspaceId, dstWorkspaceId));
        shortNameMap.putAll(getFieldFormatShortNameMap(srcWorkspaceId, dstWorkspaceId));
        shortNameMap.putAll(getDisplaySettingsShortNameMap(srcWorkspaceId, dstWorkspaceId));

        String unloadName = "IN_MEMORY_UNLOAD_WS_" + srcWorkspaceId + "_TO_WS_" + dstWorkspaceId;

        // The export has to run in the source workspace context and the import in the destination
        // context; the order of these context switches matters.
        SessionContextHolder.setSystemContext(srcWorkspaceId);
        UnloadExportEngine unloadExportEngine = new UnloadExportEngine();
        unloadExportEngine.processExportScript(unloadScript);
        UnloadDTO unloadDTO = unloadExportEngine.getUnloadDTO();

        updateUnloadDTO(unloadDTO, shortNameMap);

        Workspace srcWorkspace = CacheManager.getInstance().getWorkspace(srcWorkspaceId);

        Workspace dstWorkspace = CacheManager.getInstance().getWorkspace(dstWorkspaceId);

        // The dump is labelled with the destination short name, so the import treats it as if it
        // came from the destination workspace.
        unloadDTO.setSourceWorkspace(dstWorkspace.getShortName());

        // replace short names of source owners with destination owner short name
        Integer dstWorkspaceUserEntityTypeId = CacheManager.getInstance().getEntityTypeId(dstWorkspaceId, "workspace_user");

        // Short names of source users and the source manager are lower-cased so the replacement
        // below can match values case-insensitively.
        List<String> srcOwnerShortNames = QueryUtils.select().from(EntityNameConstants.USER)
                .where("workspaceId=" + srcWorkspace.getWorkspaceId() + " or userId=" + srcWorkspace.getManagerId())
                .getStringList(FieldNameConstants.SHORT_NAME)
                .stream()
                .map(String::toLowerCase)
                .collect(Collectors.toList());

        if (!CommonUtils.isEmpty(srcOwnerShortNames)) {
            EntityDTO dstOwner = QueryUtils.getRecord(dstWorkspaceUserEntityTypeId, "userId=" + dstWorkspace.getManagerId());
            String dstOwnerShortName = dstOwner.getAsString(FieldNameConstants.SHORT_NAME);

            // Any string cell equal to a source owner short name, whatever its column, is replaced
            // by the destination owner's short name; keys are collected first so the row is not
            // changed while it is being iterated.
            unloadDTO.getContents().values().forEach(tableData -> {
                tableData.getRows().forEach(row -> {
                    List<String> keys = new ArrayList<>();
                    row.forEach((f, v) -> {
                        if (v != null
                                && srcOwnerShortNames.contains(v.toString().toLowerCase())) {
                            keys.add(f);
                        }
                    });

                    keys.forEach(k -> row.put(k, dstOwnerShortName));
                });
            });
        }

        SessionContextHolder.setSystemContext(dstWorkspaceId);

        // first import ignores broken links
        UnloadImportEngine unloadImportEngine = new UnloadImportEngine(unloadName, unloadDTO);
        unloadImportEngine.setIgnoreBrokenLinks(true);
        unloadImportEngine.importData();

        // second import with broken links checked
        log.info("==================== Start reexport !!!!!!!!!!!!!!!!!!!!!!!");
        unloadImportEngine.setIgnoreBrokenLinks(false);
        unloadImportEngine.importData();

        // Runs after the import because it rewrites workflow ids that the imported rows carried
        // over from the source workspace.
        updateWorkflowFields(dstWorkspaceId);
    }

    /**
     * Update workflow fields in workspace tables according copylog
     *
     * @param workspaceId destination workspace id
     */
    public static void updateWorkflowFields(Integer workspaceId) {
        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
        List<Integer> workflowEntityTypeIds = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("workspaceId=:_ws_id and isWorkflowOn=1 and isActive=1")
                .bind("_ws_id", workspaceId)
                .getIds();

        workflowEntityTypeIds.forEach(entityTypeId -> {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            updateWorkflowFields(workspace, entityDescription);
        });
    }

    /**
     * Update workflow and workflow_step fields in specified entitytype table
     * according copy log generate UPDATE SQL commands
     *
     * @param workspace         destination workspace
     * @param entityDescription EntityDescription
     */
    public static void updateWorkflowFields(Workspace workspace, EntityDescription entityDescription) {
        if (!entityDescription.isWorkflowOn()) {
            // skip entity type without workflow
            return;
        }

        List<String> updateCommands = new ArrayList<>();
        EntityField workflowIdField = entityDescription.getEntityFieldOrThrowException(FieldNameConstants.WORKFLOW_ID);
        EntityField workflowStepIdField = entityDescription.getEntityFieldOrThrowException(FieldNameConstants.WORKFLOW_STEP_ID);

        // The distinct ids are read from the destination schema's table, where the imported rows
        // still hold the source workflow ids.
        String wfQuery = "select distinct " + workflowIdField.getSqlFieldName() + " from " + workspace.getShortName()
                + "." + workflowIdField.getSqlTableName();
        String wfStepQuery = "select distinct " + workflowStepIdField.getSqlFieldName() + " from " + workspace.getShortName()
                + "." + workflowStepIdField.getSqlTableName();

        List<Integer> wfIds = QueryUtils.selectSql(wfQuery).getIntegerList();
        List<Integer> wfStepIds = QueryUtils.selectSql(wfStepQuery).getIntegerList();

        wfIds.stream().filter(Objects::nonNull)
                .forEach(srcWfId -> {
                    Integer dstWfId = CopyLogUtils.getDestinationEntityId(EntityNameConstants.WORKFLOW, srcWfId,
                            entityDescription.getWorkspaceId());
                    // Rows are updated only when the copy log gives a different destination id;
                    // ids with no log entry are left as they are.
                    if (dstWfId != null && !srcWfId.equals(dstWfId)) {
                        updateCommands.add("update " + workspace.getShortName() + "." + workflowIdField.getSqlTableName()
                                + " set " + workflowIdField.getSqlFieldName() + "=" + dstWfId + " where "
                                + workflowIdField.getSqlFieldName() + "=" + srcWfId);
                    }
                });

        wfStepIds.stream().filter(Objects::nonNull)
                .forEach(srcWfStepId -> {
                    Integer dstWfStepId = CopyLogUtils.getDestinationEntityId(EntityNameConstants.WORKFLOWSTEP, srcWfStepId,
                            entityDescription.getWorkspaceId());
                    if (dstWfStepId != null && !srcWfStepId.equals(dstWfStepId)) {
                        updateCommands.add("update " + workspace.getShortName() + "." + workflowStepIdField.getSqlTableName()
                                + " set " + workflowStepIdField.getSqlFieldName() + "=" + dstWfStepId + " where "
                                + workflowStepIdField.getSqlFieldName() + "=" + srcWfStepId);
                    }
                });

        // Step ids are remapped first; the name-based fill below handles only rows whose step id
        // is still null.
        DDLEngine.executeCommand(workspace.getWorkspaceId(), updateCommands);

        setWorkflowStepIdIfNull(workspace, entityDescription);
    }

    /**
     * Update workflow_step_id field in entity type table where workflow_step_id is null
     * and workflow_step_name is one of the destination workflow internal names
     *
     * @param workspace         workspace
     * @param entityDescription EntityDescription
     */
    public static void setWorkflowStepIdIfNull(Workspace workspace, EntityDescription entityDescription) {
        if (!entityDescription.isWorkflowOn()) {
            // skip entity type without workflow
            return;
        }

        EntityField workflowIdField = entityDescription.getEntityFieldOrThrowException(FieldNameConstants.WORKFLOW_ID);
        EntityField workflowStepIdField = entityDescription.getEntityFieldOrThrowException(FieldNameConstants.WORKFLOW_STEP_ID);
        EntityField workflowStepNameField = entityDescription.getEntityFieldOrThrowException(FieldNameConstants.WORKFLOW_STEP_NAME);

        // Only rows that have a workflow but no step get filled, with the step id matched by
        // internal name, ignoring case.
        List<Integer> workflowIds = QueryUtils.select(Collections.singletonList(FieldNameConstants.WORKFLOW_ID))
                .from(entityDescription)
                .where("workflowId is not null and workflowStepId is null")
                .getIntegerList();

        workflowIds = CommonUtils.removeNullsAndDuplicates(workflowIds);

        List<String> updateCommands = new ArrayList<>();
        workflowIds.forEach(workflowId -> {
            Workflow workflow = new Workflow(workflowId);
            // One UPDATE is built per step of each workflow; each one changes only the rows whose
            // step name matches that step.
            workflow.getStepList().values().forEach(step -> {
                // escape quotes of the step name inside the SQL literal
                String internalName = String.valueOf(step.getInternalName()).replace("'", "''");
                String command = "update " + workspace.getShortName() + "." + entityDescription.getSqlTableMain()
                        + " set " + workflowStepIdField.getSqlFieldName() + " = " + step.getStepId()
                        + " where " + workflowIdField.getSqlFieldName() + "=" + workflowId + " and lower("
                        + workflowStepNameField.getSqlFieldName() + ")" + "=lower('" + internalName + "')";
                updateCommands.add(command);
            });
        });

        DDLEngine.executeCommand(workspace.getWorkspaceId(), updateCommands);
    }

    /**
     * Create mapping - all users from source workspace to manager (owner) of destination workspace
     *
     * @param srcWorkspaceId source workspace id
     * @param dstWorkspaceId destination workspace id
     * @return map - user/manager short names mapping
     */
    public static Map<String, String> copyWorkspaceUsers(Integer srcWorkspaceId, Integer dstWorkspaceId) {
        // User section
        Map<String, String> shortNameMap = new HashMap<>();

        List<String> srcUsers = QueryUtils.select()
                .from(EntityNameConstants.USER)
                .where("workspaceId=:_src_ws_id")
                .bind("_src_ws_id", srcWorkspaceId)
                .getShortNames();

        EntityDTO dstWorkspace = QueryUtils.getRecordById("Workspace", dstWorkspaceId);

        EntityDTO dstOwner = QueryUtils.getRecordById(EntityNameConstants.USER, dstWorkspace.getAsInteger("manager"));

        // Every source user maps to the destination owner's short name, so imported user
        // references point to that owner.
        srcUsers.forEach(srcName -> shortNameMap.put(srcName, dstOwner.getShortName()));

        EntityDescription wsUserEntityDescription = CacheManager.getInstance()
                .getEntityDescription(srcWorkspaceId, "workspace_user");
        List<String> srcWsUsers = QueryUtils.select().from(wsUserEntityDescription).getShortNames();

        srcWsUsers.forEach(srcName -> shortNameMap.put(srcName, dstOwner.getShortName()));

        return shortNameMap;
    }

    /**
     * Create mapping - short name of source calendar to destination calendar short name
     * according copy log
     *
     * @param srcWorkspaceId source workspace id
     * @param dstWorkspaceId destination workspace id
     * @return map - source calendar short name to destination calendar
     */
    public static Map<String, String> getCalendarShortNameMap(Integer srcWorkspaceId, Integer dstWorkspaceId) {
        String sqlQuery = "select src_cal.short_name src_name, dst_cal.short_name dst_name from \n" +
                "system.ipcopylog cl\n" +
                "left join system.ipcalendar src_cal on cl.source_entity_id = src_cal.calendar_id\n" +
                "left join system.ipcalendar dst_cal on cl.dest_entity_id = dst_cal.calendar_id\n" +
                "where cl.source_entity_type_id = " + EntityNameConstants.CALENDAR + " and cl.dest_workspace_id = " + dstWorkspaceId +
                " and src_cal.workspace_id =" + srcWorkspaceId;

        return QueryUtils.selectSql(sqlQuery).getMapStrStr("src_name", "dst_name");
    }

    /**
     * Create mapping - short name of source entity type to destination entity type according copy log
     * and display names entity types pairs
     *
     * @param srcWorkspaceId source workspace id
     * @param dstWorkspaceId destination workspace id
     * @return map - source entity type name to destination entity type
     */
    public static Map<String, String> getEntityTypeShortNameMap(Integer srcWorkspaceId, Integer dstWorkspaceId) {
        String sqlQuery = "select s.short_name src_name, d.short_name dst_name, s.table_name src_table_name \n" +
                "from system.ipcopylog cl\n" +
                "left join system.ipentitytype s on cl.source_entity_id = s.entitytype_id\n" +
                "left join system.ipentitytype d on cl.dest_entity_id = d.entitytype_id\n" +
                "where cl.source_entity_type_id = " + EntityNameConstants.ENTITYTYPE + " and cl.dest_workspace_id=" + dstWorkspaceId +
                " and s.workspace_id = " + srcWorkspaceId;

        List<EntityDTO> entityDTOList = QueryUtils.selectSql(sqlQuery).getRecordList();

        Map<String, String> resultMapping = new HashMap<>();

        entityDTOList.forEach(entityDTO -> {
            String tableName = entityDTO.getAsString("src_table_name");

            resultMapping.put(entityDTO.getAsString("src_name"), entityDTO.getAsString("dst_name"));
            // The display-value form of the entity type name is mapped as well, so cells that hold
            // the display form are also rewritten.
            resultMapping.put(PresentationUtils.appendDisplayValue(srcWorkspaceId, tableName),
                    PresentationUtils.appendDisplayValue(dstWorkspaceId, tableName));
        });

        return resultMapping;
    }

    /**
     * Create mapping - short name of source field format to short name of destination field format
     * according copy log
     *
     * @param srcWorkspaceId source workspace id
     * @param dstWorkspaceId destination workspace id
     * @return map - source field format name to destination field format
     */
    public static Map<String, String> getFieldFormatShortNameMap(Integer srcWorkspaceId, Integer dstWorkspaceId) {
        String sqlQuery = "select s.short_name src_name, d.short_name dst_name\n" +
                "from system.ipcopylog cl\n" +
                "left join system.ipfieldformat s on cl.source_entity_id = s.field_format_id\n" +
                "left join system.ipfieldformat d on cl.dest_entity_id = d.field_format_id\n" +
                "where cl.source_entity_type_id = " + EntityNameConstants.FIELDFORMAT + " and cl.dest_workspace_id = " + dstWorkspaceId +
                " and s.workspace_id = " + srcWorkspaceId;

        List<EntityDTO> entityDTOList = QueryUtils.selectSql(sqlQuery).getRecordList();

        Map<String, String> resultMapping = new HashMap<>();

        entityDTOList.forEach(entityDTO -> resultMapping.put(entityDTO.getAsString("src_name"), entityDTO.getAsString("dst_name")));

        return resultMapping;
    }

    /**
     * Create map - short name of source display to short name destination display
     * using copy log
     *
     * @param srcWorkspaceId source workspace id
     * @param dstWorkspaceId destination workspace id
     * @return map - source display short name to destination display short name
     */
    public static Map<String, String> getDisplaySettingsShortNameMap(Integer srcWorkspaceId, Integer dstWorkspaceId) {
        // The copy log maps source display ids to destination ids; both sides are loaded in one
        // query that is limited to the two workspaces.
        Map<Integer, Integer> displayIdMap = CopyLogUtils.getDestinationEntityIdMapping(EntityNameConstants.DISPLAY_ID,
                dstWorkspaceId);

        List<Integer> allDisplayIds = new ArrayList<>();
        allDisplayIds.addAll(displayIdMap.keySet());
        allDisplayIds.addAll(displayIdMap.values());

        EntityDescription displayDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.DISPLAY_ID);

        Map<Integer, String> displayIdShortNameMap = QueryUtils.select()
                .from(displayDescription)
                .whereIds(allDisplayIds)
                .andWhere("workspaceId in (:_ws_ids)")
                .bind("_ws_ids", Arrays.asList(srcWorkspaceId, dstWorkspaceId))
                .getMapIntStr(displayDescription.getKeyFieldName(), FieldNameConstants.SHORT_NAME);

        Map<String, String> displayShortNameMap = new HashMap<>();
        // When a display id has no short name among the loaded rows, its entry uses a null key or
        // value.
        displayIdMap.forEach((srcId, dstId) ->
                displayShortNameMap.put(displayIdShortNameMap.get(srcId), displayIdShortNameMap.get(dstId)));

        return displayShortNameMap;
    }

    /**
     * Copy CI relations from srcWsId to dstWsId
     *
     * @param srcWsId source workspace id
     * @param dstWsId destination workspace id
     */
    public static void copyCIRelations(Integer srcWsId, Integer dstWsId) {
        List<String> fieldsToCopy = Arrays.asList(
                "displayname",
                "relation_type",
                "isactive",
                "shortname");

        EntityDescription srcEntityDescription = CacheManager.getInstance().getEntityDescription(srcWsId, "cirelation");

        EntityDescription dstEntityDescription = CacheManager.getInstance().getEntityDescription(dstWsId, "cirelation");

        Map<Integer, Integer> fieldFormatIdMap = CopyLogUtils.getDestinationEntityIdMapping(EntityNameConstants.FIELDFORMAT, dstWsId);

        // CI types are matched across workspaces by short name, and that only works if short names
        // are unique in each workspace, since a BidiMap keeps only one id per name.
        BidiMap<Integer, String> srcCiTypeMapping = getIdShortNameMap(srcWsId, "citype", "1=1");
        BidiMap<Integer, String> dstCiTypeMapping = getIdShortNameMap(dstWsId, "citype", "1=1");

        Map<String, BidiMap<Integer, String>> srcIdNamesByCiTypeId =
                getIdShortNamesByCITypeId(srcWsId, srcCiTypeMapping.values());
        Map<String, BidiMap<Integer, String>> dstIdNamesByCiTypeId =
                getIdShortNamesByCITypeId(dstWsId, dstCiTypeMapping.values());

        List<EntityDTO> srcRelations = QueryUtils.select().from(srcEntityDescription).getRecordList();
        List<EntityDTO> dstRelations = new ArrayList<>();

        for (EntityDTO srcRelation : srcRelations) {
            EntityDTO dstRelation = new EntityDTO(dstEntityDescription);
            dstRelation.setAll(srcRelation.getValues(fieldsToCopy));

            dstRelation.set("ci1_format", fieldFormatIdMap.get(srcRelation.getAsInteger("ci1_format")));
            dstRelation.set("ci2_format", fieldFormatIdMap.get(srcRelation.getAsInteger("ci2_format")));

            String ciTypeId1ShortName = srcCiTypeMapping.get(srcRelation.getAsInteger("citype1"));
            String ciTypeId2ShortName = srcCiTypeMapping.get(srcRelation.getAsInteger("citype2"));

            Integer ciTypeId1 = dstCiTypeMapping.getKey(ciTypeId1ShortName);
            Integer ciTypeId2 = dstCiTypeMapping.getKey(ciTypeId2ShortName);

            // A relation whose CI type has no destination type of the same short name is skipped
            // and logged, not inserted.
            if (ciTypeId1 == null || ciTypeId2 == null) {
                log.warn("dest ciTypeId1 or dest ciTypeId2 is null!");
                continue;
            }

            dstRelation.set("citype1", ciTypeId1);
            dstRelation.set("citype2", ciTypeId2);

            // The same type short name is used on both sides, because CI types were matched by
            // name just above.
            Integer dstCi1 = getCiIdByMapping(srcRelation.getAsInteger("ci1"), ciTypeId1ShortName,
                    srcIdNamesByCiTypeId, ciTypeId1ShortName, dstIdNamesByCiTypeId);
            Integer dstCi2 = getCiIdByMapping(srcRelation.getAsInteger("ci2"), ciTypeId2ShortName,
                    srcIdNamesByCiTypeId, ciTypeId2ShortName, dstIdNamesByCiTypeId);

            if (dstCi1 == null || dstCi2 == null) {
                log.warn("dest dstCi1 or dest dstCi2 is null!");
                continue;
            }

            dstRelation.set("ci1", dstCi1);
            dstRelation.set("ci2", dstCi2);

            dstRelations.add(dstRelation);
        }

        // All relations are inserted in one batch after the loop, so a relation that is skipped
        // does not stop the others.
        DBFactory.getInstance().getCompositeTableDAO().batchInsert(dstEntityDescription, dstRelations);
    }

    /**
     * Create map of table entity ids from source workspace to destination
     * according entity short names same in two workspaces
     *
     * @param tableName table name
     * @param srcWsId   source workspace id
     * @param dstWsId   destination workspace id
     * @return map - source entity id to destination entity id
     */
    public static Map<Integer, Integer> getEntityIdMap(String tableName, Integer srcWsId, Integer dstWsId) {
        BidiMap<Integer, String> srcCiTypeMapping = getIdShortNameMap(srcWsId, tableName, "1=1");
        BidiMap<Integer, String> dstCiTypeMapping = getIdShortNameMap(dstWsId, tableName, "1=1");

        Map<Integer, Integer> ciTypeIdMap = new HashMap<>();

        srcCiTypeMapping.forEach((srcId, shortName) -> {
            ciTypeIdMap.put(srcId, dstCiTypeMapping.getKey(shortName));
        });

        return ciTypeIdMap;
    }

    /**
     * Copy ci params from srcWsId to dstWsId
     *
     * @param srcWsId source workspace id
     * @param dstWsId destination workspace id
     */
    public static void copyCIParams(Integer srcWsId, Integer dstWsId) {
        EntityDescription srcEntityDescription = CacheManager.getInstance()
                .getEntityDescription(srcWsId, "ciparam");

        EntityDescription dstEntityDescription = CacheManager.getInstance()
                .getEntityDescription(dstWsId, "ciparam");

        BidiMap<Integer, String> srcCiTypeMapping = getIdShortNameMap(srcWsId, "citype", "1=1");
        BidiMap<Integer, String> dstCiTypeMapping = getIdShortNameMap(dstWsId, "citype", "1=1");

        BidiMap<Integer, String> srcCiTypeParamMapping = getIdShortNameMap(srcWsId, "citypeparams", "1=1");
        BidiMap<Integer, String> dstCiTypeParamMapping = getIdShortNameMap(dstWsId, "citypeparams", "1=1");

        Map<Integer, Integer> fieldFormatIdMap = CopyLogUtils.getDestinationEntityIdMapping(EntityNameConstants.FIELDFORMAT, dstWsId);

        Map<String, BidiMap<Integer, String>> srcIdNamesByCiTypeId =
                getIdShortNamesByCITypeId(srcWsId, srcCiTypeMapping.values());
        Map<String, BidiMap<Integer, String>> dstIdNamesByCiTypeId =
                getIdShortNamesByCITypeId(dstWsId, dstCiTypeMapping.values());

        List<EntityDTO> srcParams = QueryUtils.select().from(srcEntityDescription).getRecordList();
        List<EntityDTO> dstParams = new ArrayList<>();

        for (EntityDTO srcParam : srcParams) {
            Integer srcCiTypeId = srcParam.getAsInteger("citype");
            Integer srcCiTypeParamId = srcParam.getAsInteger("ciparam");
            Integer srcCiId = srcParam.getAsInteger("ci");

            // Params missing a type, parameter or CI cannot be remapped and are skipped.
            if (srcCiTypeId == null || srcCiId == null || srcCiTypeParamId == null) {
                log.warn("skip srcRecord: " + srcParam.getId() + " srcCiTypeId=" + srcCiTypeId
                        + ", srcCiId=" + srcCiId + ", srcCiTypeParamId=" + srcCiTypeParamId);
                continue;
            }

            String ciTypeShortName = srcCiTypeMapping.get(srcCiTypeId);

            Integer dstTypeId = dstCiTypeMapping.getKey(srcCiTypeMapping.get(srcCiTypeId));
            Integer dstTypeParamId = dstCiTypeParamMapping.getKey(srcCiTypeParamMapping.get(srcCiTypeParamId));

            Integer dstCiId = getCiIdByMapping(srcCiId, ciTypeShortName, srcIdNamesByCiTypeId,
                    ciTypeShortName, dstIdNamesByCiTypeId);

            if (dstTypeId == null || dstTypeParamId == null || dstCiId == null) {
                log.warn("Failed convert ciparam " + srcParam.getId() + ": typeId " + srcCiTypeId + " -> " + dstTypeId
                        + ", typeParamId " + srcCiTypeParamId + " -> " + dstTypeParamId
                        + ", ci " + srcCiId + " -> " + dstCiId
                );
                continue;
            }

            EntityDTO dstParam = new EntityDTO(dstEntityDescription);

            // All source fields are copied first and the id columns are overwritten next; the
            // order matters because setAll would otherwise bring back the source ids.
            dstParam.setAll(srcParam.getFieldList());

            dstParam.set("citype", dstTypeId);
            dstParam.set("ciparam", dstTypeParamId);
            dstParam.set("ci", dstCiId);

            Integer srcValueFormat = srcParam.getAsInteger("value_format");

            if (srcValueFormat != null) {
                // A format with no copy-log entry keeps its source id.
                dstParam.set("value_format", Optional.ofNullable(fieldFormatIdMap.get(srcValueFormat))
                        .orElse(srcValueFormat));
            }

            dstParams.add(dstParam);
        }

        DBFactory.getInstance().getCompositeTableDAO().batchInsert(dstEntityDescription, dstParams);
        log.info("copyCIParams: " + CommonUtils.size(dstParams) + " has been copied");
    }

    /**
     * Override unloadDTO row values by specified shortNameMapping
     *
     * @param unloadDTO       unload dto object
     * @param shortNameMapping shortNameMapping
     */
    private static void updateUnloadDTO(UnloadDTO unloadDTO, Map<String, String> shortNameMapping) {
        // An empty mapping leaves the dump unchanged.
        if (MapUtils.isEmpty(shortNameMapping)) {
            return;
        }

        ExecutionTimer executionTimer = new ExecutionTimer("ModuleUtils", "updateUnloadDTO");

        unloadDTO.getContents().forEach((tableName, tableData) -> {
            for (Map<String, Object> row : tableData.getRows()) {
                replaceRowData(row, shortNameMapping);
            }
        });

        executionTimer.stop();
    }

    /**
     * Override row values by specified mapping
     *
     * @param row             row
     * @param shortNameMapping mapping
     */
    private static void replaceRowData(Map<String, Object> row, Map<String, String> shortNameMapping) {
        for (Map.Entry<String, Object> fieldValueEntry : row.entrySet()) {
            Object value = fieldValueEntry.getValue();

            // Only exact, case-sensitive string matches are replaced; values of other types are
            // left as they are.
            if (value instanceof String) {
                String sValue = value.toString();
                if (shortNameMapping.containsKey(sValue)) {
                    fieldValueEntry.setValue(shortNameMapping.get(sValue));
                }
            }
        }
    }

    /**
     * Return ci id from destination ci type tables using short name of entity from source tables
     *
     * @param srcId               source id
     * @param srcTypeId           source ci type short name
     * @param srcIdNamesByCiTypeId srcIdNamesByCiTypeId
     * @param dstTypeId           destination ci type short name
     * @param dstIdNamesByCiTypeId dstIdNamesByCiTypeId
     * @return destination ci id or null
     */
    private static Integer getCiIdByMapping(Integer srcId, String srcTypeId, Map<String, BidiMap<Integer, String>> srcIdNamesByCiTypeId,
                                            String dstTypeId, Map<String, BidiMap<Integer, String>> dstIdNamesByCiTypeId) {
        // Returns null when the type has no map or the short name is missing on either side;
        // callers skip the record in that case.
        String shortName = Optional.ofNullable(srcIdNamesByCiTypeId.get(srcTypeId))
                .map(bdMap -> bdMap.get(srcId))
                .orElse(null);

        if (shortName == null) {
            return null;
        }

        return Optional.ofNullable(dstIdNamesByCiTypeId.get(dstTypeId))
                .map(dbMap -> dbMap.getKey(shortName))
                .orElse(null);
    }

    /**
     * Create maps of ci type table entities ids and short names
     *
     * @param workspaceId workspace id
     * @param ciTypeShortNames list of short names
     * @return map - ci type short name to ci type tables entities ids and short names
     */
    private static Map<String, BidiMap<Integer, String>> getIdShortNamesByCITypeId(Integer workspaceId, Collection<String> ciTypeShortNames) {
        Map<String, BidiMap<Integer, String>> result = new HashMap<>();

        ciTypeShortNames.forEach(ciTypeShortName ->
                result.put(ciTypeShortName, getCITypeEntityListIdShortNameMap(workspaceId, ciTypeShortName))
        );

        return result;
    }


    /**
     * Create map of ci type table entities ids and short names
     *
     * @param workspaceId workspace id
     * @param ciTypeShortName ciType short name
     * @return map - ci type entity ids and short names
     */
    private static BidiMap<Integer, String> getCITypeEntityListIdShortNameMap(Integer workspaceId, String ciTypeShortName) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(workspaceId, "citype");

        EntityDTO ciTypeDTO = QueryUtils.select()
                .from(entityDescription)
                .whereShortName(ciTypeShortName)
                .getRecord();

        CIType ciType = new CIType(ciTypeDTO);
        EntityDescription ciTypeTableEntityDescription = CacheManager.getInstance().getEntityDescription(ciType.getEntityTypeId());

        // DualHashBidiMap needs short names that are unique within the table; when two ids share a
        // short name, the later one replaces the earlier one.
        return new DualHashBidiMap<>((Map<Integer, String>) (Map<?, ?>) QueryUtils.select()
                .from(ciTypeTableEntityDescription)
                .getMap(ciTypeTableEntityDescription.getKeyFieldName(), FieldNameConstants.SHORT_NAME));
    }

    /**
     * Create map of table entity id and short name by simple query
     *
     * @param workspaceId workspace id
     * @param tableName table name to create map from
     * @param query query
     * @return map - entity id to short name
     */
    private static BidiMap<Integer, String> getIdShortNameMap(Integer workspaceId, String tableName, String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(workspaceId, tableName);
        return new DualHashBidiMap<>(QueryUtils.select()
                .from(entityDescription)
                .where(query)
                .getMapIntStr(entityDescription.getKeyFieldName(), FieldNameConstants.SHORT_NAME));
    }

    /**
     * This method adds the workspace manager and registered workspace users to all groups of workspace
     *
     * @param workspaceId workspace id
     */
    public static void assignUsersToGroups(Integer workspaceId) {
        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);

        Integer dstWorkGroupEntityTypeId = CacheManager.getInstance().getEntityTypeId(workspace.getWorkspaceId(), "workgroup");
        Integer dstWorkGroupUserEntityTypeId = CacheManager.getInstance().getEntityTypeId(workspace.getWorkspaceId(), "workgroup_user");
        Integer dstWorkspaceUserEntityTypeId = CacheManager.getInstance().getEntityTypeId(workspace.getWorkspaceId(), "workspace_user");

        // Picks users that have a role and are either the manager or in registered status.
        List<Integer> wsUserIds = QueryUtils.select().from(dstWorkspaceUserEntityTypeId)
                .where("roleId is not null and (userId=:_mgr_id or status in (:_active_states))")
                .bind("_mgr_id", workspace.getManagerId())
                .bind("_active_states", CastUtils.toTypedBingingArray(Stream.of(UserStatus.REGISTERED.getName()).collect(Collectors.toList()), SystemDataType.STRING))
                .getIds();

        List<Integer> workgroupIds = QueryUtils.select().from(dstWorkGroupEntityTypeId).getIds();

        workgroupIds.forEach(wgId -> {
            // Existing memberships are read for each group so that running this again adds no
            // duplicate membership rows.
            List<Integer> deployedUserIds = QueryUtils.select().from(dstWorkGroupUserEntityTypeId)
                    .where("workgroup=" + wgId)
                    .getIntegerList("userx");

            wsUserIds.forEach(wsUserId -> {
                if (!deployedUserIds.contains(wsUserId)) {
                    EntityDTO wgUser = new EntityDTO(dstWorkGroupUserEntityTypeId);
                    wgUser.set("workgroup", wgId);
                    wgUser.set("userx", wsUserId);
                    wgUser.doInsert();
                }
            });
        });
    }
}
