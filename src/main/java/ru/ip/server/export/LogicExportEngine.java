/*
 * Exports configuration records into spreadsheet sheets named after their tables, using the sheet
 * and row methods inherited from ExcelEngine. Each public structure method selects the ids of one
 * kind of root record, limited to the current workspace. For each id it exports the root row and
 * the rows of its dependent tables through the exportTableData overloads, which all end in the
 * EntityDescription variant. Structure exports call each other: an entity type pulls in its
 * constraints, buttons and displays, a dashboard pulls in its displays, and a workflow pulls in
 * its buttons. exportAllChangedSettings gathers the roots touched within a time window and replays
 * these exports, with flat table exports before and after them.
 */
package ru.ip.server.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.office.ExcelEngine;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.MenuUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Holds no fields of its own beyond the logger, so every export call adds its sheets and rows to
 * the sheet state this instance inherits from ExcelEngine.
 */
public class LogicExportEngine extends ExcelEngine {

    private static final Log log = Log.getLogger(LogicExportEngine.class);


    /**
     * Format settings are set before any sheet is added. initDefaultTabsOrder runs here so the
     * entity type and field format sheets are created ahead of any sheet that later export calls
     * add.
     */
    public LogicExportEngine() {
        setDataFormatSettings(DataFormatSettings.getServerFormatSettings());
        initDefaultTabsOrder();
    }

    /**
     * The query is narrowed to the current workspace before button ids are selected. For each
     * button the button row is exported first. Its linked rules and button-rule link rows are
     * exported only when the link table has at least one rule for it, so a button without rules
     * produces no BUTTONRULE export. Entity type and workflow exports call this with subqueries
     * over their own link tables.
     */
    public void exportButtons(String query) {
        EntityDescription buttonDsDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.BUTTON);
        query = EntityAccess.appendCurrentWorkspaceQuery(buttonDsDescription, query);
        List<Integer> buttonIds = QueryUtils.select(buttonDsDescription.getKeyFieldName())
                .from(buttonDsDescription)
                .where(query)
                .getIntegerList();
        for (Integer buttonId : buttonIds) {
            // Each button is exported on its own with an equality filter, and that filter passes
            // through the workspace restriction again inside exportTableData.
            exportTableData(buttonDsDescription, "buttonId=" + buttonId);
            List<Integer> ruleIds = QueryUtils.select("ruleId")
                    .from(EntityNameConstants.BUTTONRULE)
                    .where("buttonId=" + buttonId)
                    .getIntegerList();
            if (!CommonUtils.isEmpty(ruleIds)) {
                // Rules are matched with an IN clause built from the link-table ids, and the link
                // rows come right after them for the same button.
                exportTableData(EntityNameConstants.RULE, SQLUtils.in("ruleId", ruleIds, Integer.class));
                exportTableData(EntityNameConstants.BUTTONRULE, "buttonId=" + buttonId);
            }
        }
    }

    /**
     * For each dashboard type matching the workspace-limited query, this exports the type row, its
     * display relations and relation entries, and then the full display structure of every linked
     * display.
     */
    public void exportDashboardType(String query) {
        EntityDescription dtDsDescription = CacheManager.getInstance()
                .getEntityDescription(EntityNameConstants.DASHBOARDTYPE);
        query = EntityAccess.appendCurrentWorkspaceQuery(dtDsDescription, query);
        List<Integer> dtIds = QueryUtils.select(dtDsDescription.getKeyFieldName())
                .from(dtDsDescription)
                .where(query)
                .getIntegerList();
        for (Integer dtId : dtIds) {
            log.trace(() -> "exportDashboardType with id: " + dtId);
            exportTableData(dtDsDescription, "DASHBOARDTYPEID=" + dtId);
            exportTableData("DashboardDisplayRelation", "dashboardId=" + dtId);
            exportTableData("DashboardDisplayRelationEntry", "dashboardId=" + dtId);
            // The display ids come from the relation table, not from the relation rows already
            // exported, so the displays follow their relation rows in the output.
            List<Integer> displayIds = QueryUtils.select("displayId")
                    .from("DashboardDisplayRelation")
                    .where("dashboardId=" + dtId)
                    .getIntegerList();
            // exportDisplayStructure applies the workspace filter again to this IN clause and
            // exports each linked display together with its aggregations, search-field formats and
            // search fields.
            exportDisplayStructure(SQLUtils.in("displaySettingsId", displayIds, Integer.class));
        }
    }

    /**
     * Exports each matching constraint row followed by its entry rows. exportEntityTypeStructure
     * also calls it with an entityTypeId filter so that the constraints of that type are included.
     */
    public void exportEntityConstraintStructure(String query) {
        EntityDescription ecDsDescription = CacheManager.getInstance()
                .getEntityDescription(EntityNameConstants.ENTITYCONSTRAINT);
        query = EntityAccess.appendCurrentWorkspaceQuery(ecDsDescription, query);
        List<Integer> ecIds = QueryUtils.select(ecDsDescription.getKeyFieldName())
                .from(ecDsDescription)
                .where(query)
                .getIntegerList();
        for (Integer ecId : ecIds) {
            log.trace(() -> "exportEntityConstraintStructure with id: " + ecId);
            exportTableData(EntityNameConstants.ENTITYCONSTRAINT, "ENTITYCONSTRAINTID=" + ecId);
            exportTableData(EntityNameConstants.ENTITYCONSTRAINTENTRY, "ENTITYCONSTRAINTID=" + ecId);
        }
    }

    /**
     * A null list writes nothing. An empty list still adds the sheet with its export columns but
     * adds no rows. The sheet takes its name from the table, and its columns come from the export
     * field names of the entity type.
     */
    public void exportEntityList(EntityDescription eDescription, List<EntityDTO> entityList) {
        if (entityList != null) {
            List<String> exportFieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());
            addSheet(eDescription.getTableName(), exportFieldNames);
            addRows(eDescription.getTableName(), exportFieldNames, entityList);
        }
    }

    /**
     * Resolves the description from the cache by entity type id and delegates.
     */
    public void exportEntityList(Integer entityTypeId, List<EntityDTO> entityList) {
        exportEntityList(CacheManager.getInstance().getEntityDescription(entityTypeId), entityList);
    }

    /**
     * For each display that matches the workspace-limited query, this exports the display row, its
     * list aggregations, the field formats referenced by its search fields, and then the search
     * fields. The formats are written before the search field rows that refer to them.
     */
    public void exportDisplayStructure(String query) {
        EntityDescription deDescription = CacheManager.getInstance()
                .getEntityDescription("Display");
        query = EntityAccess.appendCurrentWorkspaceQuery(deDescription, query);
        List<Integer> displayIds = QueryUtils.select(deDescription.getKeyFieldName())
                .from(deDescription)
                .where(query)
                .getIntegerList();
        for (Integer displayId : displayIds) {
            // The display row is matched through the key entity field of the description, not
            // through a literal column name.
            exportTableData("Display", SQLUtils.equal(deDescription.getKeyEntityField(), displayId));
            exportTableData("DisplayListAggregation", "displaySettingsId=" + displayId);
            List<Integer> displayFieldFormatIds = QueryUtils.select("fieldformatid")
                    .from("DisplaySearchField")
                    .where("displaySettingsId=" + displayId)
                    .getIntegerList();
            // The field format export is skipped when no search field of this display has a format
            // id.
            if (!CommonUtils.isEmpty(displayFieldFormatIds)) {
                exportTableData(EntityNameConstants.FIELDFORMAT,
                        SQLUtils.in("fieldformatid", displayFieldFormatIds, Integer.class));
            }
            exportTableData("DisplaySearchField", "displaySettingsId=" + displayId);
        }
    }

    /**
     * For each matching entity type, this exports the type and then, in a fixed order: its field
     * formats, fields, constraints, rules and rule links, buttons and button links, access groups
     * and access map, field mappings, displays, notifications, entity notifications and
     * notification recipients.
     */
    public void exportEntityTypeStructure(String query) {
        EntityDescription etDsDescription = CacheManager.getInstance()
                .getEntityDescription(EntityNameConstants.ENTITYTYPE);
        query = EntityAccess.appendCurrentWorkspaceQuery(etDsDescription, query);
        List<Integer> entityTypeIds = QueryUtils.select(etDsDescription.getKeyFieldName())
                .from(etDsDescription)
                .where(query)
                .getIntegerList();
        for (Integer entityTypeId : entityTypeIds) {
            log.info(() -> "[Start] Export EntityType Full Data with id: " + entityTypeId);
            exportTableData(EntityNameConstants.ENTITYTYPE, "entityTypeId=" + entityTypeId);
            // Uses raw SQL on physical tables to collect both the display and the search format
            // ids of the fields. With union all, one format can appear twice. For example, a field
            // using format 7 for both gives [7, 7], and the IN clause still matches that format
            // row only once.
            List<Integer> ffIds =
                    QueryUtils.selectSql("select ef1.FIELD_FORMAT_ID from system.ipentityfield ef1"
                            + " where ef1.entitytype_id=" + entityTypeId + " and ef1.FIELD_FORMAT_ID is not null union all"
                            + " select ef2.SEARCH_FIELD_FORMAT_ID from system.ipentityfield ef2 where"
                            + " ef2.SEARCH_FIELD_FORMAT_ID is not null and ef2.entitytype_id=" + entityTypeId)
                    .getIntegerList();
            exportTableData(EntityNameConstants.FIELDFORMAT, SQLUtils.in("fieldFormatId", ffIds, Integer.class));
            exportTableData(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId);
            // Nested structure exports apply the workspace restriction again to their own queries.
            exportEntityConstraintStructure("entityTypeId=" + entityTypeId);
            exportTableData(EntityNameConstants.RULE,
                    "RULEID in (select etr.rule_id from ipentitytype_iprule etr where etr.entitytype_id=" + entityTypeId +
                            ")");
            exportTableData(EntityNameConstants.ENTITYRULE, "entityTypeId=" + entityTypeId);
            // The buttons come through the entity-button link table and are exported with their
            // rules before the link rows themselves.
            exportButtons(
                    "BUTTONID IN (select etb.button_id from ipentitybutton etb where etb.entity_type_id=" + entityTypeId
                            + ")");
            exportTableData(EntityNameConstants.ENTITYBUTTON, "entityTypeId=" + entityTypeId);
            // Only access map rows whose ENTITYNAME is 'ACCESSGROUP' supply access group ids.
            // Other kinds of access object are not looked up here.
            List<Integer> accessGroupIds = QueryUtils.select("ENTITYID")
                    .from(EntityNameConstants.ENTITYACCESSMAP)
                    .where("ENTITYNAME='ACCESSGROUP' and entityTypeId=" + entityTypeId)
                    .getIntegerList();
            exportTableData(EntityNameConstants.ACCESSGROUP, SQLUtils.in("ACCESSGROUPID", accessGroupIds, Integer.class));
            exportTableData(EntityNameConstants.ENTITYACCESSMAP, "entityTypeId=" + entityTypeId);
            // A mapping is exported when this type is either its source or its destination, so a
            // mapping between two exported types appears once for each type.
            exportTableData(EntityNameConstants.ENTITYFIELDMAPPING,
                    "SOURCEentityTypeId=" + entityTypeId + " OR DESTINATIONentityTypeId=" + entityTypeId);
            exportDisplayStructure("entityTypeId=" + entityTypeId);
            List<Integer> notificationIds = QueryUtils.select("NOTIFICATIONID")
                    .from(EntityNameConstants.ENTITYNOTIFICATION)
                    .where("entityTypeId=" + entityTypeId)
                    .getIntegerList();
            exportTableData(EntityNameConstants.NOTIFICATION,
                    SQLUtils.in("NOTIFICATIONID", notificationIds, Integer.class));
            exportTableData(EntityNameConstants.ENTITYNOTIFICATION, "entityTypeId=" + entityTypeId);
            exportTableData(EntityNameConstants.NOTIFICATIONRECIPIENT,
                    "ENTITYNOTIFICATIONID in " +
                            "(SELECT ENTITYNOTIFICATION_ID FROM ipentitynotification WHERE ENTITYTYPE_ID=" + entityTypeId
                            + ")");
            log.info(() -> "[Finish] Export EntityType Full Data with id: " + entityTypeId);
        }
    }

    /**
     * Each menu id selected is expanded through MenuUtils.getMenuStructure. The ids it returns are
     * matched against the menu key field, so every id in that list is exported as a menu row.
     */
    public void exportMenuStructure(String query) {
        EntityDescription menuDsDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.MENU);
        query = EntityAccess.appendCurrentWorkspaceQuery(menuDsDescription, query);
        List<Integer> menuIds = QueryUtils.select("menuId").from(menuDsDescription).where(query).getIntegerList();
        for (Integer menuId : menuIds) {
            List<Integer> menuStructure = MenuUtils.getMenuStructure(menuId);
            exportTableData(menuDsDescription, SQLUtils.in(menuDsDescription.getKeyFieldName(), menuStructure, Integer.class));
        }
    }

    /**
     * Dispatches on the table name without regard to case, so "ENTITYTYPE" and "entitytype" both
     * reach exportEntityTypeStructure. Any other table, including Button, gets a flat export of
     * the rows that match the query.
     */
    public void exportStructure(EntityDescription eDescription, String query) {
        String tableName = eDescription.getTableName();
        if ("EntityType".equalsIgnoreCase(tableName)) {
            exportEntityTypeStructure(query);
        } else if ("DashboardType".equalsIgnoreCase(tableName)) {
            exportDashboardType(query);
        } else if ("EntityConstraint".equalsIgnoreCase(tableName)) {
            exportEntityConstraintStructure(query);
        } else if ("Workflow".equalsIgnoreCase(tableName)) {
            exportWorkflowStructure(query);
        } else if ("Menu".equalsIgnoreCase(tableName)) {
            exportMenuStructure(query);
        } else if ("Display".equalsIgnoreCase(tableName)) {
            exportDisplayStructure(query);
        } else {
            exportTableData(tableName, query);
        }
    }

    public void exportTableData(EntityDescription eDescription, String whereQuery) {
        // Every overload ends here, so every table export is limited to the current workspace.
        whereQuery = EntityAccess.appendCurrentWorkspaceQuery(eDescription, whereQuery);
        if (eDescription == null) {
            log.info("exportTableData: eDescription is NULL");
            return;
        }
        if (whereQuery == null) {
            log.info("exportTableData: whereQuery is NULL");
            return;
        }
        // The count stays 0 when the select returns a null list, so the log line still reports the
        // table and query that were used.
        Integer count = 0;
        List<EntityDTO> entityList = QueryUtils.select()
                .from(eDescription)
                .where(whereQuery)
                .getRecordList(QueryType.EXPORT);
        if (entityList != null) {
            count = entityList.size();
            exportEntityList(eDescription, entityList);
        }
        log.info(count + " records has beend exported from table '" + eDescription.getTableName() + "' using query '"
                + whereQuery + "'");
    }

    /**
     * A null id is logged and ignored. Otherwise the description comes from the cache.
     */
    public void exportTableData(Integer entityTypeId, String whereQuery) {
        if (entityTypeId == null) {
            log.info("exportTableData: tableName is NULL");
            return;
        }
        exportTableData(CacheManager.getInstance().getEntityDescription(entityTypeId), whereQuery);
    }

    /**
     * A null name is logged and ignored. Otherwise the description is looked up in the cache by
     * table name.
     */
    public void exportTableData(String tableName, String whereQuery) {
        if (tableName == null) {
            log.info("exportTableData: tableName is NULL");
            return;
        }
        exportTableData(CacheManager.getInstance().getEntityDescription(tableName), whereQuery);
    }

    /**
     * For each workflow matching the workspace-limited query, this exports the workflow, its
     * steps, transitions, transition rules, the rules they reference, transition access rows, the
     * buttons bound to its transitions and the access groups granted on its transitions.
     */
    public void exportWorkflowStructure(String query) {
        EntityDescription wfDsDescription = CacheManager.getInstance()
                .getEntityDescription(EntityNameConstants.WORKFLOW);
        query = EntityAccess.appendCurrentWorkspaceQuery(wfDsDescription, query);
        List<Integer> workflowIds = QueryUtils.select("workflowId")
                .from(wfDsDescription)
                .where(query)
                .getIntegerList();
        for (Integer workflowId : workflowIds) {
            log.trace(() -> "exportWorkflowStructure with id: " + workflowId);
            exportTableData(EntityNameConstants.WORKFLOW, "workflowId=" + workflowId);
            exportTableData(EntityNameConstants.WORKFLOWSTEP, "workflowId=" + workflowId);
            // The transition ids are read once, before the transitions are exported, and the same
            // list drives every IN clause that follows for this workflow.
            List<Integer> transitionIds = QueryUtils.select("WORKFLOWTRANSITIONID")
                    .from(EntityNameConstants.WORKFLOWTRANSITION)
                    .where("workflowId=" + workflowId)
                    .getIntegerList();
            exportTableData(EntityNameConstants.WORKFLOWTRANSITION, "workflowId=" + workflowId);
            exportTableData(EntityNameConstants.WORKFLOWTRANSITIONRULE,
                    SQLUtils.in("WORKFLOWTRANSITIONID", transitionIds, Integer.class));
            // The rules are found through a subquery on the physical transition-rule table,
            // restricted to this workflow's transitions.
            exportTableData(EntityNameConstants.RULE, "RULEID IN " +
                    "(" +
                    "select wtr.RULE_ID from ipworkflowtransitionrule wtr WHERE " +
                    SQLUtils.in("WORKFLOWTRANSITION_ID", transitionIds, Integer.class) +
                    ")");
            exportTableData(EntityNameConstants.WORKFLOWTRANSITIONACCESS,
                    SQLUtils.in("TRANSITIONID", transitionIds, Integer.class));
            // Buttons are selected by their own WORKFLOWTRANSITIONID column, so only buttons tied
            // to these transitions are exported.
            exportButtons(SQLUtils.in("WORKFLOWTRANSITIONID", transitionIds, Integer.class));
            // Only access rows whose ACCESSOBJECT is 'ACCESSGROUP' supply group ids for the access
            // group export.
            List<Integer> accessGroupIds = QueryUtils.select("ACCESSOBJECTID")
                    .from(EntityNameConstants.WORKFLOWTRANSITIONACCESS)
                    .where("ACCESSOBJECT='ACCESSGROUP' and "
                            + SQLUtils.in("TRANSITIONID", transitionIds, Integer.class))
                    .getIntegerList();
            exportTableData(EntityNameConstants.ACCESSGROUP, SQLUtils.in("ACCESSGROUPID", accessGroupIds, Integer.class));
        }
    }

    /**
     * Adds the entity type and field format sheets, in that order, before any data is exported, so
     * these two tabs lead the sheet order.
     */
    private void initDefaultTabsOrder() {
        List<Integer> entityTypeIds = new ArrayList<>();
        entityTypeIds.add(EntityNameConstants.ENTITYTYPE);
        entityTypeIds.add(EntityNameConstants.FIELDFORMAT);
        for (Integer entityTypeId : entityTypeIds) {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            List<String> exportFieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());
            addSheet(eDescription.getTableName(), exportFieldNames);
        }

    }

    /**
     * Resolves the description by table name and dispatches as exportStructure does.
     */
    public void exportStructure(String tableName, String query) {
        exportStructure(CacheManager.getInstance().getEntityDescription(tableName), query);
    }

    /**
     * Export all settings changes from period of time for one workspace
     */
    public void exportAllChangedSettings(Integer workspaceId, DateTime fromDateTime, DateTime toDateTime) {
        // A missing start date is rejected. A missing end date defaults to the current time below.
        if (CommonUtils.isEmpty(fromDateTime)) {
            throw new IllegalArgumentException("Period Start can't be null");
        }
        // Rules and class libraries changed in the window are exported first, before any structure
        // that may reference them.
        List<String> preProcessTableNames = Arrays.asList("rule", "classlibrary");
        // These tables are exported flat after all structure exports, using the same base query.
        List<String> postProcessTableNames = Arrays.asList(
                "fieldformat", "menu", "role"
                , "accessgroup", "button", "buttonrule"
                , "notification", "entitynotification", "entityreconciliation"
                , "fieldreconcliaction", "alert"
                , "calendar", "calendarday"
                , "entityfieldmapping", "calendareventtype", "calendareventmapping"
                , "newsfeed", "newsfeedsettings"
        );
        toDateTime = CommonUtils.nullSub(toDateTime, DateTime.now());
        // Both bounds are formatted to millisecond precision and compared as string literals
        // within the SQL.
        String fromDateStr = DataFormatUtils.formatDateTime(fromDateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        String toDateStr = DataFormatUtils.formatDateTime(toDateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        // AND binds tighter than OR, so a row matches in two cases: it was created strictly inside
        // the window and never updated, or it was updated strictly inside the window. With a
        // window from 10:00 to 12:00, a row created at 11:00 with no update matches. The same row
        // updated at 13:00 does not match. A row created at 09:00 and updated at 11:00 does match.
        String baseQuery = "workspaceId=" + workspaceId
                + " and (createdTime>'" + fromDateStr + "' and createdTime<'" + toDateStr + "' and updatedTime is null"
                + " or updatedTime>'" + fromDateStr + "' and updatedTime<'" + toDateStr + "')";
        log.info("exportAllChangedSettings by base query:\n" + baseQuery);

        // Each table goes through exportTableData, which adds the current workspace restriction on
        // top of the workspaceId already in the base query.
        preProcessTableNames.forEach(tableName -> {
            exportTableData(tableName, baseQuery);
        });

        // A workflow counts as changed when the workflow itself or one of its steps changed. The
        // transition ids come from changed access rows and changed rule links.
        Set<Integer> workflowIds = new HashSet<>();
        workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOW).where(baseQuery).getIntegerList());
        workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOWSTEP).where(baseQuery).getIntegerList());
        Set<Integer> transitionIds = new HashSet<>();
        transitionIds.addAll(QueryUtils.select("transitionid").from(EntityNameConstants.WORKFLOWTRANSITIONACCESS).where(baseQuery).getIntegerList());
        transitionIds.addAll(QueryUtils.select("workflowtransitionid").from(EntityNameConstants.WORKFLOWTRANSITIONRULE).where(baseQuery).getIntegerList());
        // "0=1" is always false, so when no transition link changed, only baseQuery selects
        // transitions. For example, with changed transition ids {4, 9}, the query also picks up
        // transitions 4 and 9 even if they were not changed themselves.
        String transistionAddlQuery = "0=1";
        if (!CommonUtils.isEmpty(transitionIds)) {
            transistionAddlQuery = SQLUtils.in("workflowtransitionid", SystemDataType.INTEGER, transitionIds);
        }
        workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOWTRANSITION).where("(" + baseQuery + ") OR " + transistionAddlQuery).getIntegerList());
        // The whole structure of each touched workflow is exported, not just the changed rows.
        // Sets remove ids that several sources reported.
        if (!CommonUtils.isEmpty(workflowIds)) {
            exportWorkflowStructure(SQLUtils.in("workflowid", SystemDataType.INTEGER, workflowIds));
        }

        // An entity type counts as touched by changes to itself, its fields, its rule links, its
        // button links or its access map, and then its full structure is exported.
        Set<Integer> entityTypeIds = new HashSet<>();
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYTYPE).where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYFIELD).where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYRULE).where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYBUTTON).where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYACCESSMAP).where(baseQuery).getIntegerList());
        if (!CommonUtils.isEmpty(entityTypeIds)) {
            exportEntityTypeStructure(SQLUtils.in("entityTypeId", SystemDataType.INTEGER, entityTypeIds));
        }

        // A display counts when it changed directly, through its aggregations or search fields, or
        // on either the parent or the dependent side of a display relation.
        Set<Integer> displayIds = new HashSet<>();
        displayIds.addAll(QueryUtils.select("displaysettingsid").from("Display").where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("displaysettingsid").from("DisplayListAggregation").where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("displaysettingsid").from("DisplaySearchField").where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("parentdisplaysettingsid").from("DisplayRelation").where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("dependdisplaysettingsid").from("DisplayRelation").where(baseQuery).getIntegerList());
        if (!CommonUtils.isEmpty(displayIds)) {
            exportDisplayStructure(SQLUtils.in("displaysettingsid", SystemDataType.INTEGER, displayIds));
        }

        // A dashboard counts when its type, its fields or its display relations and entries
        // changed. Its full structure then includes its linked displays.
        Set<Integer> dashboardIds = new HashSet<>();
        dashboardIds.addAll(QueryUtils.select("dashboardtypeid").from(EntityNameConstants.DASHBOARDTYPE).where(baseQuery).getIntegerList());
        dashboardIds.addAll(QueryUtils.select("dashboardtypeid").from("DASHBOARDFIELD").where(baseQuery).getIntegerList());
        dashboardIds.addAll(QueryUtils.select("dashboardid").from("DashboardDisplayRelation").where(baseQuery).getIntegerList());
        dashboardIds.addAll(QueryUtils.select("dashboardid").from("DashboardDisplayRelationEntry").where(baseQuery).getIntegerList());
        if (!CommonUtils.isEmpty(dashboardIds)) {
            exportDashboardType(SQLUtils.in("dashboardtypeid", SystemDataType.INTEGER, dashboardIds));
        }

        // The remaining settings tables are exported last as flat table exports.
        postProcessTableNames.forEach(tableName -> {
            exportTableData(tableName, baseQuery);
        });
    }
}
