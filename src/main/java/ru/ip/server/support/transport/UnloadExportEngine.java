/*
 * Collects configuration rows from the database into one UnloadDTO, table by table, and serializes
 * it to JSON on request. processExportScript is the main entry point. It can first gather
 * everything changed in a period, then sends each script entry to a structure exporter (entity
 * types, workflows, dashboards, constraints, displays) or to a flat or hierarchical table export,
 * and finally attaches deleted-record queries. A structure exporter finds its root ids in the
 * current workspace, then calls exportTableData for the root table and each dependent table;
 * exportTableData loads the rows and appends them through exportEntityList. Every method writes
 * into the single unloadDTO field, so results build up across calls on one engine.
 */
package ru.ip.server.support.transport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.audit.HistoryEventType;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.support.transport.model.UnloadScript;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.MenuUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Export engine class
 */
public class UnloadExportEngine {
    /**
     * Format for the DANGER message that structure exporters show when their query finds nothing.
     * The first %s is the table name and the second is the query after the workspace filter was
     * added. The text tells the user that no data was exported from that table and asks them to
     * check that the records belong to the current workspace.
     */
    private static final String RECORDS_NOT_FOUND_IN_CURRENT_WS = "Данные из таблицы %s НЕ были выгружены по запросу %s проверьте, что выгружаемые записи относятся к текущему пространству.";
    /**
     * Single accumulator shared by every export method. Each call adds tables and rows to it, so
     * successive calls on one engine build up the same DTO that getUnloadDTO and getUnloadJson
     * return.
     */
    private final UnloadDTO unloadDTO = new UnloadDTO();
    private static final Log log = Log.getLogger(UnloadExportEngine.class);

    /**
     * Sets the default table order and records the current workspace schema as the source. Both
     * values are read from the request context when the engine is created, not when the export
     * runs.
     */
    public UnloadExportEngine() {
        unloadDTO.initDefaultTablesOrder();
        unloadDTO.setSourceWorkspace(ContextUtils.getWorkspaceSchemaName());
    }

    public void processExportScript(UnloadScript unloadScript) {
        // Null means no author filter; the period export and the deleted-record lookup are limited
        // to one user only when the script asks for changes made by the current user.
        Integer userId = unloadScript.getChangedLogicByCurrentUser() ? ContextUtils.getCurrentUserId() : null;
        // A script with neither the period flag nor entries is rejected with a ValidationException
        // instead of producing an empty unload.
        if (!unloadScript.getExportChangesByPeriod() && CommonUtils.isEmpty(unloadScript.getScriptEntries())) {
            throw new ValidationException("Настройки экспорта на заданы (флаг 'Изменения за период' или задайте список выгрузки)");
        }
        // Changed settings for the period are collected before the explicit entries.
        if (unloadScript.getExportChangesByPeriod()) {
            exportAllChangedSettings(ContextUtils.getWorkspaceId(), unloadScript.getPeriodStart(), unloadScript.getPeriodEnd(), userId);
        }
        // The four structured types are matched by entity type id and Display by table name,
        // ignoring case. Any other entry goes to a flat export, or to a hierarchical export when a
        // hierarchy field name is set.
        unloadScript.getScriptEntries().forEach(sEntity -> {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(sEntity.getEntityTypeId());
            if (EntityNameConstants.ENTITYTYPE.equals(eDescription.getEntityTypeId())) {
                this.exportEntityTypeStructure(sEntity.getWhereQuery());
            } else if (EntityNameConstants.WORKFLOW.equals(eDescription.getEntityTypeId())) {
                this.exportWorkflowStructure(sEntity.getWhereQuery());
            } else if (EntityNameConstants.DASHBOARDTYPE.equals(eDescription.getEntityTypeId())) {
                this.exportDashboardType(sEntity.getWhereQuery());
            } else if (EntityNameConstants.ENTITYCONSTRAINT.equals(eDescription.getEntityTypeId())) {
                this.exportEntityConstraintStructure(sEntity.getWhereQuery());
            } else if ("Display".equalsIgnoreCase(eDescription.getTableName())) {
                this.exportDisplayStructure(sEntity.getWhereQuery());
            } else if (CommonUtils.isEmpty(sEntity.getHierarchyFieldName())) {
                this.exportTableData(eDescription, sEntity.getWhereQuery(), sEntity.getOrderQuery());
            } else {
                // Without a root query, the roots are rows whose hierarchy field is null; for
                // example, field parentId gives the root condition "parentId is null".
                String hierarchyRootQuery = CommonUtils.emptySub(sEntity.getHierarchyRootQuery(), sEntity.getHierarchyFieldName() + " is null");
                this.exportHierarchyTableData(eDescription, sEntity.getWhereQuery(), sEntity.getHierarchyFieldName(), hierarchyRootQuery);
            }
        });
        // Runs after the entries because exportAllDeletedSettings only visits tables already
        // present in unloadDTO, so tables added by the entries above also get their deleted-record
        // queries.
        if (unloadScript.getExportChangesByPeriod()) {
            exportAllDeletedSettings(ContextUtils.getWorkspaceId(), unloadScript.getPeriodStart(), unloadScript.getPeriodEnd(), userId);
        }
    }

    /**
     * Overload that wraps an entity record in an UnloadScript and runs it the same way.
     */
    public void processExportScript(EntityDTO exportData) {
        processExportScript(new UnloadScript(exportData));
    }

    /**
     * Exports the buttons matched in the current workspace, each with its rules. Unlike the other
     * structure exporters, an empty match returns silently with no message. That matters because
     * entity type and workflow exports call this for every record, including records that have no
     * buttons.
     */
    public void exportButtons(String query) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.BUTTON);
        query = EntityAccess.appendCurrentWorkspaceQuery(eDescription, query);
        List<Integer> buttonIds = QueryUtils.select(eDescription.getKeyFieldName()).from(eDescription).where(query).getIntegerList();
        if (CommonUtils.isEmpty(buttonIds)) {
            return;
        }
        for (Integer buttonId : buttonIds) {
            // 1. Add base logic button parameters
            this.exportTableData(eDescription, "buttonId=" + buttonId, null);
            // 2. Add button rules (if exists)
            List<Integer> ruleIds = QueryUtils.select("ruleId").from(EntityNameConstants.BUTTONRULE)
                    .where("buttonId=" + buttonId).getIntegerList();
            // Rule rows are exported only when the button has rules, and before the ButtonRule
            // link rows that refer to them.
            if (!CommonUtils.isEmpty(ruleIds)) {
                this.exportTableData(EntityNameConstants.RULE, SQLUtils.in("ruleId", ruleIds, Integer.class));
                this.exportTableData(EntityNameConstants.BUTTONRULE, "buttonId=" + buttonId);
            }
        }
    }

    /**
     * Exports dashboard types of the current workspace with their field formats, fields, display
     * relations and the displays those relations point to. When nothing matches, a DANGER message
     * is added and nothing is exported.
     */
    public void exportDashboardType(String query) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.DASHBOARDTYPE);
        query = EntityAccess.appendCurrentWorkspaceQuery(eDescription, query);
        List<Integer> dtIds = QueryUtils.select(eDescription.getKeyFieldName()).from(eDescription).where(query).getIntegerList();
        if (CommonUtils.isEmpty(dtIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, eDescription.getTableName(), query), MessageType.DANGER);
            return;
        }
        for (Integer dtId : dtIds) {
            // 1. Add base logic DashboardType parameters
            this.exportTableData(eDescription, "DASHBOARDTYPEID=" + dtId, null);
            // 2. Add FieldFormats
            List<Integer> ffIds = QueryUtils.selectSql("select df.fieldformat_id from system.dashboardfield_b0 df where df.dashboardtype_id=" + dtId).getIntegerList();
            // The field format ids come from the raw SQL above over system.dashboardfield_b0 and
            // are exported before the DashboardField rows.
            if (!CommonUtils.isEmpty(ffIds)) {
                this.exportTableData(EntityNameConstants.FIELDFORMAT, SQLUtils.in("fieldFormatId", ffIds, Integer.class));
            }
            // 3. Add DashboardField list
            this.exportTableData("DASHBOARDFIELD", "dashboardtypeid=" + dtId);
            // 4. Add DashboardDisplayRelation and DashboardDisplayRelationEntry list
            this.exportTableData("DashboardDisplayRelation", "dashboardId=" + dtId);
            this.exportTableData("DashboardDisplayRelationEntry", "dashboardId=" + dtId);
            // Display ids come from this dashboard's DashboardDisplayRelation rows, and each
            // display is exported in full by exportDisplayStructure, which adds its own
            // current-workspace filter.
            List<Integer> displayIds = QueryUtils.select("displayId").from("DashboardDisplayRelation")
                    .where("dashboardId=" + dtId).getIntegerList();
            this.exportDisplayStructure(SQLUtils.in("displaySettingsId", displayIds, Integer.class));
        }
    }

    /**
     * Exports the constraints of the current workspace; each one is written as its
     * EntityConstraint row followed by its EntityConstraintEntry rows.
     */
    public void exportEntityConstraintStructure(String query) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYCONSTRAINT);
        query = EntityAccess.appendCurrentWorkspaceQuery(eDescription, query);
        List<Integer> ecIds = QueryUtils.select(eDescription.getKeyFieldName()).from(eDescription).where(query).getIntegerList();
        if (CommonUtils.isEmpty(ecIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, eDescription.getTableName(), query), MessageType.DANGER);
            return;
        }
        for (Integer ecId : ecIds) {
            log.trace(() -> "exportEntityConstraintStructure with id: " + ecId);
            // 1. Add base logic EntityConstraint parameters
            this.exportTableData(EntityNameConstants.ENTITYCONSTRAINT, "ENTITYCONSTRAINTID=" + ecId);
            // 2. Add EntityConstraintEntry list
            this.exportTableData(EntityNameConstants.ENTITYCONSTRAINTENTRY, "ENTITYCONSTRAINTID=" + ecId);
        }
    }

    /**
     * Registers the table in the DTO even when entityList is null, so the table appears in the
     * unload with no rows. Each row is a new map holding only the entity type's export field
     * names, so any other fields of the entity are dropped.
     */
    public void exportEntityList(EntityDescription eDescription, List<EntityDTO> entityList) {
        unloadDTO.addTableData(eDescription.getTableName());
        if (entityList != null) {
            List<String> exportFieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());
            entityList.forEach(entity -> {
                Map<String, Object> dataMap = new HashMap<>();
                exportFieldNames.forEach(fieldName -> dataMap.put(fieldName, entity.get(fieldName)));
                unloadDTO.addRow(eDescription.getTableName(), dataMap);
            });
        }
    }

    /**
     * Resolves the description from the cache by entity type id and delegates.
     */
    public void exportEntityList(Integer entityTypeId, List<EntityDTO> entityList) {
        this.exportEntityList(CacheManager.getInstance().getEntityDescription(entityTypeId), entityList);
    }

    /**
     * Exports displays of the current workspace. For each display it writes the display row,
     * aggregations, groupings, the field formats used by its search fields, the search fields
     * themselves, the access map and its relations with their entries.
     */
    public void exportDisplayStructure(String query) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription("Display");
        query = EntityAccess.appendCurrentWorkspaceQuery(eDescription, query);
        List<Integer> displayIds = QueryUtils.select(eDescription.getKeyFieldName()).from(eDescription).where(query).getIntegerList();
        if (CommonUtils.isEmpty(displayIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, eDescription.getTableName(), query), MessageType.DANGER);
            return;
        }
        for (Integer displayId : displayIds) {
            // 1. Add base logic Display parameters
            this.exportTableData("Display", SQLUtils.equal(eDescription.getKeyEntityField(), displayId));
            // 2. Add DisplayListAggregation list
            this.exportTableData("DisplayListAggregation", "displaySettingsId=" + displayId);
            // 3. Add DisplayListGrouping list
            this.exportTableData("sys_displaylistgrouping", "displayId=" + displayId);
            // 4. Add FieldFormat list
            List<Integer> displayFieldFormatIds = QueryUtils.select("fieldformatid").from("DisplaySearchField")
                    .where("displaySettingsId=" + displayId).getIntegerList();
            // Field formats are exported only when at least one search field of this display
            // references one.
            if (!CommonUtils.isEmpty(displayFieldFormatIds)) {
                this.exportTableData(EntityNameConstants.FIELDFORMAT, SQLUtils.in("fieldformatid", displayFieldFormatIds, Integer.class));
            }
            // 5. Add DisplaySearchField list
            this.exportTableData("DisplaySearchField", "displaySettingsId=" + displayId);
            // 6. Add AccessObjects list
            this.exportTableData("displayaccessmap", "displayId=" + displayId);
            // 7. Add DisplayRelation and DisplayRelationEntry list
            List<Integer> relationIds = QueryUtils.select("displaysettingsrelationid").from("DisplayRelation")
                    .where("(parentdisplaysettingsid=" + displayId + " or dependdisplaysettingsid=" + displayId + ")")
                    .getIntegerList();
            // A relation is picked when this display is either its parent or its dependent, so a
            // relation between two exported displays is selected again during each display's
            // iteration.
            if (!CommonUtils.isEmpty(relationIds)) {
                this.exportTableData("DisplayRelation", SQLUtils.in("displaysettingsrelationid", relationIds, Integer.class));
                this.exportTableData("DisplayRelationEntry", SQLUtils.in("displaysettingsrelationid", relationIds, Integer.class));
            }
        }
    }

    /**
     * Exports entity types of the current workspace with everything attached to them: field
     * formats, fields, rules, buttons, access groups, field mappings, displays and notifications.
     * The displays step goes through exportDisplayStructure, so a type with no displays also
     * produces that method's DANGER message.
     */
    public void exportEntityTypeStructure(String query) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYTYPE);
        query = EntityAccess.appendCurrentWorkspaceQuery(eDescription, query);
        List<Integer> entityTypeIds = QueryUtils.select(eDescription.getKeyFieldName()).from(eDescription).where(query).getIntegerList();
        if (CommonUtils.isEmpty(entityTypeIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, eDescription.getTableName(), query), MessageType.DANGER);
            return;
        }
        for (Integer entityTypeId : entityTypeIds) {
            // 1. Add base logic EntityType parameters
            this.exportTableData(EntityNameConstants.ENTITYTYPE, "entityTypeId=" + entityTypeId);
            // 2. Add FieldFormats
            List<Integer> ffIds = QueryUtils.selectSql("select ef1.FIELD_FORMAT_ID from system.ipentityfield ef1 where ef1.entitytype_id=" + entityTypeId
                    + " and ef1.FIELD_FORMAT_ID is not null union all select ef2.SEARCH_FIELD_FORMAT_ID from system.ipentityfield ef2 where " +
                    "ef2.SEARCH_FIELD_FORMAT_ID is not null and ef2.entitytype_id=" + entityTypeId).getIntegerList();
            // Field format ids merge FIELD_FORMAT_ID and SEARCH_FIELD_FORMAT_ID of the type's
            // fields; union all can repeat an id, which only repeats a value inside the IN list.
            this.exportTableData(EntityNameConstants.FIELDFORMAT, SQLUtils.in("fieldFormatId", ffIds, Integer.class));
            // 3. Add EntityField list
            this.exportTableData(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId);
            // 4. Add EntityType rules (if exists) EntityRule
            this.exportTableData(EntityNameConstants.RULE, "RULEID in (select etr.rule_id from ipentitytype_iprule etr where etr.entitytype_id=" + entityTypeId + ")");
            // Rule rows are chosen through the ipentitytype_iprule link table and written before
            // the EntityRule link rows.
            this.exportTableData(EntityNameConstants.ENTITYRULE, "entityTypeId=" + entityTypeId);
            // 4. Add EntityType buttons (if exists): EntityButton and Button with rules
            this.exportButtons("BUTTONID IN (select etb.button_id from ipentitybutton etb where etb.entity_type_id=" + entityTypeId + ")");
            // Buttons, each with its rules, are exported through exportButtons before the
            // EntityButton rows that link them to the type.
            this.exportTableData(EntityNameConstants.ENTITYBUTTON, "entityTypeId=" + entityTypeId);
            // 5. Add Access objects (if exists): AccessGroup, ACL
            List<Integer> accessGroupIds = QueryUtils.select("ENTITYID").from(EntityNameConstants.ENTITYACCESSMAP)
                    .where("ENTITYNAME='ACCESSGROUP' and entityTypeId=" + entityTypeId).getIntegerList();
            // Only access map entries whose ENTITYNAME is 'ACCESSGROUP' supply access group ids;
            // the map rows themselves follow.
            this.exportTableData(EntityNameConstants.ACCESSGROUP, SQLUtils.in("ACCESSGROUPID", accessGroupIds, Integer.class));
            this.exportTableData(EntityNameConstants.ENTITYACCESSMAP, "entityTypeId=" + entityTypeId);
            // 6. Add Mappings (if exists): EntityFieldMapping
            this.exportTableData(EntityNameConstants.ENTITYFIELDMAPPING, "SOURCEentityTypeId=" + entityTypeId + " OR DESTINATIONentityTypeId=" + entityTypeId);
            // 7. Add Displays (if exists)
            this.exportDisplayStructure("entityTypeId=" + entityTypeId);
            // 8. Add Notifications (if exists)
            List<Integer> notificationIds = QueryUtils.select("NOTIFICATIONID").from(EntityNameConstants.ENTITYNOTIFICATION)
                    .where("entityTypeId=" + entityTypeId).getIntegerList();
            // Notification rows are written first, then the EntityNotification links. Recipients
            // are selected through the ids of those links for this type.
            this.exportTableData(EntityNameConstants.NOTIFICATION, SQLUtils.in("NOTIFICATIONID", notificationIds, Integer.class));
            this.exportTableData(EntityNameConstants.ENTITYNOTIFICATION, "entityTypeId=" + entityTypeId);
            this.exportTableData(EntityNameConstants.NOTIFICATIONRECIPIENT, "ENTITYNOTIFICATIONID in " +
                    "(SELECT ENTITYNOTIFICATION_ID FROM ipentitynotification WHERE ENTITYTYPE_ID=" + entityTypeId + ")");
        }
    }

    /**
     * Exports menus of the current workspace. For each menu id, all ids returned by
     * MenuUtils.getMenuStructure are exported in one query ordered so that rows with a null
     * parentMenuId come first.
     */
    public void exportMenuStructure(String query) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.MENU);
        query = EntityAccess.appendCurrentWorkspaceQuery(eDescription, query);
        List<Integer> menuIds = QueryUtils.select(eDescription.getKeyFieldName()).from(eDescription).where(query).getIntegerList();
        if (CommonUtils.isEmpty(menuIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, eDescription.getTableName(), query), MessageType.DANGER);
            return;
        }
        for (Integer menuId : menuIds) {
            List<Integer> menuStructure = MenuUtils.getMenuStructure(menuId);
            // 1. Add base logic Menu parameters
            this.exportTableData(eDescription, SQLUtils.in(eDescription.getKeyFieldName(), menuStructure, Integer.class), "parentMenuId nulls first");
        }
    }

    /**
     * Routes by table name, ignoring case. Unlike processExportScript it also handles MENU, and
     * any other table falls back to a flat export by name.
     */
    public void exportStructure(EntityDescription eDescription, String query) {
        String tableName = eDescription.getTableName();
        if ("ENTITYTYPE".equalsIgnoreCase(tableName)) {
            this.exportEntityTypeStructure(query);
        } else if ("DashboardType".equalsIgnoreCase(tableName)) {
            this.exportDashboardType(query);
        } else if ("ENTITYCONSTRAINT".equalsIgnoreCase(tableName)) {
            this.exportEntityConstraintStructure(query);
        } else if ("Workflow".equalsIgnoreCase(tableName)) {
            this.exportWorkflowStructure(query);
        } else if ("MENU".equalsIgnoreCase(tableName)) {
            this.exportMenuStructure(query);
        } else if ("Display".equalsIgnoreCase(tableName)) {
            this.exportDisplayStructure(query);
        } else {
            this.exportTableData(tableName, query);
        }
    }

    /**
     * Core flat export: it checks that the table name is supported and widens the filter to the
     * system and current workspaces. It then requires a physical table, loads the rows with
     * QueryType.EXPORT in the given order and hands them to exportEntityList.
     */
    public void exportTableData(EntityDescription eDescription, String whereQuery, String orderByQuery) {
        ExportImportUtils.checkUnsupportedTableName(eDescription.getTableName());
        // Unlike the root lookups of the structure exporters, which use only the current
        // workspace, rows here may also come from the system workspace.
        whereQuery = EntityAccess.appendWorkspaceQuery(eDescription, whereQuery, Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, ContextUtils.getWorkspaceId()));
        if (whereQuery == null) {
            log.info("exportTableData: whereQuery is NULL");
            return;
        }
        // Only SourceType.TABLE descriptions can be exported; any other source type throws a
        // ValidationException naming the table and its type.
        if (eDescription.getSourceType() != SourceType.TABLE) {
            throw new ValidationException("Невозможно выгрузить данные из таблицы " + eDescription.getTableName()
                    + " типа " + eDescription.getSourceType() + ". Выгрузка данных возможна только из физических таблиц.");
        }
        List<EntityDTO> entityList = QueryUtils.select().from(eDescription).where(whereQuery).orderBy(orderByQuery).getRecordList(QueryType.EXPORT);
        this.exportEntityList(eDescription, entityList);
    }

    /**
     * Exports a tree of rows with no workspace filter added. getHierarchyIdsQuery returns ids
     * level by level, and each id is loaded separately, so rows reach the DTO in that order with
     * roots first. A null whereQuery is logged and skipped.
     */
    public void exportHierarchyTableData(EntityDescription eDescription, String whereQuery, String hierarchyFieldName, String hierarchyRootQuery) {
        if (whereQuery == null) {
            log.info("exportTableData: whereQuery is NULL");
            return;
        }
        if (eDescription.getSourceType() != SourceType.TABLE) {
            throw new ValidationException("Невозможно выгрузить данные из таблицы " + eDescription.getTableName()
                    + " типа " + eDescription.getSourceType() + ". Выгрузка данных возможна только из физических таблиц.");
        }
        // Example: root 5, row 7 whose hierarchy field is 5 and row 3 whose hierarchy field is 7
        // get levels 1, 2 and 3, so they are exported as 5, 7, 3 regardless of id size.
        String hQuery = getHierarchyIdsQuery(eDescription, hierarchyFieldName, hierarchyRootQuery, whereQuery);
        List<Integer> hIds = QueryUtils.selectSql(hQuery).getIntegerList();
        // The table is registered even when the query returns no ids.
        unloadDTO.addTableData(eDescription.getTableName());
        if (hIds != null) {
            List<String> exportFieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());
            hIds.forEach(id -> {
                // One query per id; a record that cannot be found is logged as a warning and
                // skipped, and the rest of the export continues.
                EntityDTO entity = QueryUtils.select().from(eDescription).whereId(id).getRecord(QueryType.EXPORT);
                if (entity != null) {
                    Map<String, Object> dataMap = new HashMap<>();
                    exportFieldNames.forEach(fieldName -> dataMap.put(fieldName, entity.get(fieldName)));
                    unloadDTO.addRow(eDescription.getTableName(), dataMap);
                } else {
                    log.warn("Entity with id=" + id + " not found in table " + eDescription.getTableName());
                }
            });
        }
    }

    /**
     * Two-argument overloads pass a null order clause.
     */
    public void exportTableData(Integer entityTypeId, String whereQuery) {
        this.exportTableData(entityTypeId, whereQuery, null);
    }

    /**
     * A null entity type id is logged and skipped instead of being looked up.
     */
    public void exportTableData(Integer entityTypeId, String whereQuery, String orderByQuery) {
        if (entityTypeId == null) {
            log.info("exportTableData: tableName is NULL");
        } else {
            this.exportTableData(CacheManager.getInstance().getEntityDescription(entityTypeId), whereQuery, orderByQuery);
        }
    }

    public void exportTableData(String tableName, String whereQuery) {
        this.exportTableData(tableName, whereQuery, null);
    }

    /**
     * A null table name is logged and skipped; otherwise the description is resolved from the
     * cache by name.
     */
    public void exportTableData(String tableName, String whereQuery, String orderByQuery) {
        if (tableName == null) {
            log.info("exportTableData: tableName is NULL");
        } else {
            this.exportTableData(CacheManager.getInstance().getEntityDescription(tableName), whereQuery, orderByQuery);
        }
    }

    /**
     * Exports workflows of the current workspace with their steps and transitions. Per transition
     * it also writes the transition rules with their Rule rows, transition access, buttons bound
     * to transitions and the access groups named in transition access.
     */
    public void exportWorkflowStructure(String query) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.WORKFLOW);
        query = EntityAccess.appendCurrentWorkspaceQuery(eDescription, query);
        List<Integer> workflowIds = QueryUtils.select(eDescription.getKeyFieldName()).from(eDescription).where(query).getIntegerList();
        if (CommonUtils.isEmpty(workflowIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, eDescription.getTableName(), query), MessageType.DANGER);
            return;
        }
        for (Integer workflowId : workflowIds) {
            log.trace(() -> "exportWorkflowStructure with id: " + workflowId);
            // 1. Add workflow base parameters: Workflow, WorkflowStep, WorkflowTransition
            this.exportTableData(EntityNameConstants.WORKFLOW, "workflowId=" + workflowId);
            this.exportTableData(EntityNameConstants.WORKFLOWSTEP, "workflowId=" + workflowId);
            // Transition ids are read before the transitions are exported so that the same id list
            // can filter every per-transition table below.
            List<Integer> transitionIds = QueryUtils.select("WORKFLOWTRANSITIONID").from(EntityNameConstants.WORKFLOWTRANSITION)
                    .where("workflowId=" + workflowId).getIntegerList();
            this.exportTableData(EntityNameConstants.WORKFLOWTRANSITION, "workflowId=" + workflowId);

            // 2. add WorkflowTransitionRule (list of Rule) list
            this.exportTableData(EntityNameConstants.WORKFLOWTRANSITIONRULE, SQLUtils.in("WORKFLOWTRANSITIONID", transitionIds, Integer.class));
            // Rule rows are selected through ipworkflowtransitionrule for exactly these
            // transitions.
            this.exportTableData(EntityNameConstants.RULE, "RULEID IN (select wtr.RULE_ID from ipworkflowtransitionrule wtr WHERE " + SQLUtils.in("WORKFLOWTRANSITION_ID", transitionIds, Integer.class) + ")");
            // 3. add WorkflowTransitionAccess (list of AccessGroup) list
            this.exportTableData(EntityNameConstants.WORKFLOWTRANSITIONACCESS, SQLUtils.in("TRANSITIONID", transitionIds, Integer.class));
            // Buttons linked to these transitions are exported with their rules through
            // exportButtons.
            this.exportButtons(SQLUtils.in("WORKFLOWTRANSITIONID", transitionIds, Integer.class));
            // Only transition access entries whose ACCESSOBJECT is 'ACCESSGROUP' supply access
            // group ids.
            List<Integer> accessGroupIds = QueryUtils.select("ACCESSOBJECTID").from(EntityNameConstants.WORKFLOWTRANSITIONACCESS)
                    .where("ACCESSOBJECT='ACCESSGROUP' and " + SQLUtils.in("TRANSITIONID", transitionIds, Integer.class)).getIntegerList();
            this.exportTableData(EntityNameConstants.ACCESSGROUP, SQLUtils.in("ACCESSGROUPID", accessGroupIds, Integer.class));
        }
    }

    /**
     * Resolves the description by table name and delegates to the routing overload.
     */
    public void exportStructure(String tableName, String query) {
        this.exportStructure(CacheManager.getInstance().getEntityDescription(tableName), query);
    }

    /**
     * Exports every configuration row created or updated in one workspace during a period, in
     * seven steps. The steps cover rule and classlibrary, workflows, entity types, constraints,
     * displays, dashboards, and finally a fixed list of other tables. A change to a child row,
     * such as a workflow step or a display search field, pulls its whole parent structure into the
     * export.
     */
    public void exportAllChangedSettings(Integer workspaceId, DateTime fromDateTime, DateTime toDateTime, Integer userId) {
        // The period start is required and an empty value throws an IllegalArgumentException; the
        // end is optional.
        if (CommonUtils.isEmpty(fromDateTime)) {
            throw new IllegalArgumentException("Period Start can't be null");
        }
        // Entity types whose tableName contains "test" are excluded from the entity type and
        // constraint steps, and their displays from the display step.
        List<Integer> skipEntityTypeIds = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("tableName like '%test%'").getIds();
        List<Integer> skipDisplayIds = !CommonUtils.isEmpty(skipEntityTypeIds)
                ? QueryUtils.select().from("Display").where("entityTypeId in (:_s_et_ids)").bind("_s_et_ids", skipEntityTypeIds).getIds()
                : new ArrayList<>();
        List<String> preProcessTableNames = Arrays.asList("rule", "classlibrary");
        List<String> postProcessTableNames = Arrays.asList("fieldformat", "menu",
                "role", "accessgroup", "button", "buttonrule", "notification", "entitynotification", "entityreconciliation", "fieldreconcliaction",
                "alert", "calendar", "calendarday", "entityfieldmapping", "calendareventtype", "calendareventmapping",
                "newsfeed", "newsfeedsettings"
        );
        // A missing end defaults to the current time. Both bounds are formatted as text down to
        // milliseconds for the SQL literals.
        toDateTime = CommonUtils.nullSub(toDateTime, DateTime.now());
        String fromDateStr = DataFormatUtils.formatDateTime(fromDateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        String toDateStr = DataFormatUtils.formatDateTime(toDateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        // AND binds tighter than OR, so the condition means: created strictly inside the period
        // and never updated, or updated strictly inside it. Because the bounds are exclusive, a
        // row stamped exactly at the start is not matched.
        StringBuilder querySb = new StringBuilder("workspaceId=" + workspaceId + " and (createdTime>'" + fromDateStr + "' and createdTime<'" + toDateStr
                + "' and updatedTime is null or updatedTime>'" + fromDateStr + "' and updatedTime<'" + toDateStr + "')");
        // Author filter: created by the user and never updated, or updated by the user.
        if (userId != null) {
            querySb.append(" and (createdById=").append(userId).append(" and updatedById is null or updatedById=").append(userId).append (")");
        }
        String baseQuery = querySb.toString();
        log.info("exportAllChangedSettings by base query:\n" + baseQuery);

        // 1. Add tables to the first step of unload DTO by baseQuery (rule, classlibrary)
        preProcessTableNames.forEach(tableName -> exportTableData(tableName, baseQuery));
        // 2. add Workflows with step to 2-nd step
        Set<Integer> workflowIds = new HashSet<>();
        // Workflow ids come from changed Workflow and WorkflowStep rows; the transitions add more
        // ids below, and the set removes duplicates.
        workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOW).where(baseQuery).getIntegerList());
        workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOWSTEP).where(baseQuery).getIntegerList());
        Set<Integer> transitionIds = new HashSet<>();
        transitionIds.addAll(QueryUtils.select("transitionid").from(EntityNameConstants.WORKFLOWTRANSITIONACCESS).where(baseQuery).getIntegerList());
        transitionIds.addAll(QueryUtils.select("workflowtransitionid").from(EntityNameConstants.WORKFLOWTRANSITIONRULE).where(baseQuery).getIntegerList());
        // "0=1" keeps the OR below well-formed while matching nothing when no transition access or
        // rule row changed.
        String transitionAddlQuery = "0=1"; // empty query -> nothing found
        if (!CommonUtils.isEmpty(transitionIds)) {
            transitionAddlQuery = SQLUtils.in("workflowtransitionid", SystemDataType.INTEGER, transitionIds);
        }
        // A transition selects its workflow when it changed itself or when one of its access or
        // rule rows changed.
        workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOWTRANSITION).where("(" + baseQuery + ") OR " + transitionAddlQuery).getIntegerList());
        if (!CommonUtils.isEmpty(workflowIds)) {
            this.exportWorkflowStructure(SQLUtils.in("workflowid", SystemDataType.INTEGER, workflowIds));
        }
        // 3. Add EntityTypes with internal structure to the 3-rd step
        Set<Integer> entityTypeIds = new HashSet<>();
        // A change in the type's own row, or in any of its field, rule, button or access map rows,
        // selects the whole entity type.
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYTYPE).where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYFIELD).where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYRULE).where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYBUTTON).where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYACCESSMAP).where(baseQuery).getIntegerList());
        CommonUtils.removeItems(entityTypeIds, skipEntityTypeIds);
        if (!CommonUtils.isEmpty(entityTypeIds)) {
            this.exportEntityTypeStructure(SQLUtils.in("entityTypeId", SystemDataType.INTEGER, entityTypeIds));
        }
        // 4. Add EntityConstraints (EntityConstraint and EntityConstraintEntry) to 4-th step
        Set<Integer> entityConstraintIds = new HashSet<>();
        // For constraints, test types are excluded in SQL with "not in" on entityTypeId, since the
        // ids collected here are constraint ids, not entity type ids.
        String constraintsQuery = CommonUtils.isEmpty(skipEntityTypeIds) ? baseQuery : baseQuery + " and not " + SQLUtils.in("entityTypeId", skipEntityTypeIds, Integer.class);
        entityConstraintIds.addAll(QueryUtils.select("entityConstraintId").from("ENTITYCONSTRAINT").where(constraintsQuery).getIntegerList());
        entityConstraintIds.addAll(QueryUtils.select("entityConstraintId").from("ENTITYCONSTRAINTENTRY").where(constraintsQuery).getIntegerList());
        if (!CommonUtils.isEmpty(entityConstraintIds)) {
            this.exportEntityConstraintStructure(SQLUtils.in("entityConstraintId", SystemDataType.INTEGER, entityConstraintIds));
        }
        // 5. Add Displays with internal structure (search field, aggregations and other) to 5-th step
        Set<Integer> displayIds = new HashSet<>();
        // A display is selected through its own row, its aggregations, its search fields or either
        // side of a relation; displays of test entity types are removed afterwards.
        displayIds.addAll(QueryUtils.select("displaysettingsid").from("Display").where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("displaysettingsid").from("DisplayListAggregation").where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("displaysettingsid").from("DisplaySearchField").where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("parentdisplaysettingsid").from("DisplayRelation").where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("dependdisplaysettingsid").from("DisplayRelation").where(baseQuery).getIntegerList());
        CommonUtils.removeItems(displayIds, skipDisplayIds);
        if (!CommonUtils.isEmpty(displayIds)) {
            this.exportDisplayStructure(SQLUtils.in("displaysettingsid", SystemDataType.INTEGER, displayIds));
        }
        // 6. Add DashboardType to 6-th step (include DashboardField, DashboardDisplayRelation, DashboardDisplayRelationEntry)
        Set<Integer> dashboardIds = new HashSet<>();
        // A dashboard type is selected through its own row, its fields, or its display relation
        // rows and entries.
        dashboardIds.addAll(QueryUtils.select("dashboardtypeid").from(EntityNameConstants.DASHBOARDTYPE).where(baseQuery).getIntegerList());
        dashboardIds.addAll(QueryUtils.select("dashboardtypeid").from("DASHBOARDFIELD").where(baseQuery).getIntegerList());
        dashboardIds.addAll(QueryUtils.select("dashboardid").from("DashboardDisplayRelation").where(baseQuery).getIntegerList());
        dashboardIds.addAll(QueryUtils.select("dashboardid").from("DashboardDisplayRelationEntry").where(baseQuery).getIntegerList());
        if (!CommonUtils.isEmpty(dashboardIds)) {
            this.exportDashboardType(SQLUtils.in("dashboardtypeid", SystemDataType.INTEGER, dashboardIds));
        }
        // 7. Add tables to the 7-th step of unload JSON DTO by baseQuery (fieldformat, menu, role, accessgroup, button)
        postProcessTableNames.forEach(tableName -> exportTableData(tableName, baseQuery));
    }

    /**
     * For every table already in unloadDTO, finds history rows in the period with a DELETE event
     * and fieldName 'deleted:query', filtered to one author when userId is set. Their oldValueText
     * strings become that table's deleted list. Tables that are not yet in the DTO get nothing.
     */
    public void exportAllDeletedSettings(Integer workspaceId, DateTime fromDateTime, DateTime toDateTime, Integer userId) {
        // The start is not checked here; processExportScript calls this only after
        // exportAllChangedSettings, which rejects an empty start.
        String fromDateStr = DataFormatUtils.formatDateTime(fromDateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        String toDateStr = DataFormatUtils.formatDateTime(CommonUtils.nullSub(toDateTime, DateTime.now()), "yyyy-MM-dd HH:mm:ss.SSS");
        StringBuilder histSb = new StringBuilder("(createdTime>'" + fromDateStr + "' and createdTime < '" + toDateStr + "') and eventType='"
                + HistoryEventType.DELETE.getName() + "' and fieldName='" + "deleted:query" + "'");
        if (userId != null) {
            histSb.append(" and createdById=").append(userId);
        }
        String historyBaseQuery = histSb.toString();
        unloadDTO.contents.forEach((tableName, tableData) -> {
            log.info("exportAllDeletedSettings tableName=" + tableName);
            // The entity type id is resolved per table within the given workspace and used to
            // filter the history rows.
            Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(workspaceId, tableName);
            List<String> deletedQueryList = QueryUtils.select("oldValueText").from("history").where("entityTypeId="
                    + entityTypeId + " and " + historyBaseQuery).getStringList();
            tableData.setDeleted(deletedQueryList);
        });
    }

    public UnloadDTO getUnloadDTO() {
        return unloadDTO;
    }

    /**
     * Creates a new ObjectMapper on each call and serializes the whole accumulated DTO, so calling
     * it partway through an export captures only what has been added so far.
     */
    public String getUnloadJson() throws JsonProcessingException {
        final ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(unloadDTO);
    }

    /**
     * Builds a recursive SQL query over the entity's view in the schema named by its own
     * workspace's short name. Rows matching hierarchyRootQuery form level 1. Each next level adds
     * rows whose hierarchyField equals an earlier rid and that also match whereQuery, so
     * whereQuery filters only descendants, never roots. The outer select returns the rid column
     * alone, ordered inside by level and then rid.
     */
    public static String getHierarchyIdsQuery(EntityDescription entityDescription, String hierarchyField, String hierarchyRootQuery, String whereQuery) {
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());
        return "select rid\n" +
               " from (WITH RECURSIVE r AS (\n" +
               "  SELECT hroot." + entityDescription.getKeyFieldName() + " AS rid, 1 AS level\n" +
               "  FROM " + workspace.getShortName() + "." + entityDescription.getViewName() + " hroot\n" +
               "  WHERE " + hierarchyRootQuery + "\n" +
               " UNION\n" +
               " SELECT hchild." + entityDescription.getKeyFieldName() + " AS rid, r_1.level + 1 AS level\n" +
               "  FROM " + workspace.getShortName() + "." + entityDescription.getViewName() + " hchild\n" +
               "  JOIN r r_1 ON hchild." + hierarchyField + " = r_1.rid\n" +
               "  WHERE " + whereQuery + "\n" +
               " )\n" +
               " SELECT r.rid, r.level\n" +
               " FROM r\n" +
               " order by r.level, r.rid) a";
    }
}
