/*
 * Deletes an entity type, a workflow or a dashboard type by building an ordered list of SQL
 * statements and passing the whole list to DDLEngine.executeCommand in the system workspace. The
 * entity type and workflow methods first load their record and do nothing if it is not found. The
 * dashboard method runs its deletes without that check. In each list, rows that refer to other
 * rows are removed before the rows they refer to. Each method logs its full command list before
 * running it, and the logger is the only state the methods share.
 */
package ru.ip.server.support;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.forms.FormType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Утилитный класс удаления сущностей. Удаление выполняется списком
 * SQL-команд.
 */
public class DeleteUtils {

    /**
     * Shared logger; every delete method writes its complete command list here before execution,
     * so the exact SQL that ran can be recovered from the log.
     */
    private static final Log log = Log.getLogger(DeleteUtils.class.getName());

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private DeleteUtils() {
    }

    /**
     * Функция удаления типа сущности
     *
     * @param entityTypeId идентификатор типа сущности
     */
    public static void deleteEntityType(Integer entityTypeId) {
        EntityDTO entityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        // An unknown id leaves the record empty, and the whole method then does nothing: no SQL is
        // built or run and no message is added.
        if (!CommonUtils.isEmpty(entityType)) {
            // The workspace id limits which lookup field formats are remapped and deleted, and the
            // workspace record supplies the schema prefix for the physical drops further down.
            Integer workspaceId = entityType.getAsInteger("workspaceId");
            EntityDTO workspace = QueryUtils.getRecordById("Workspace", workspaceId);
            // The table name is compared case-insensitively with ipfieldformat.lookup_entity to
            // find formats that point at this entity type.
            String tableName = entityType.getAsString("tableName");
            List<String> sqlCommandList = new ArrayList<String>();
            // The filter keeps only the four generated form types, so forms of other types stored
            // under the same entity_id stay.
            sqlCommandList.add(
                    "DELETE FROM system.ipform WHERE entity_id=" + entityTypeId
                            + " and form_type in ('"
                            + FormType.CREATE.getName() + "', '"
                            + FormType.DETAILS.getName() + "', '"
                            + FormType.LIST.getName() + "', '"
                            + FormType.SEARCH.getName() + "')"
            );
            // Display settings go first because the next statements delete dependent rows by "not
            // in (select ... from display_b0)". As sweeps, those statements also remove rows
            // orphaned earlier, not only rows of this type.
            sqlCommandList.add(
                    "delete from system.display_b0 where entitytype_id=" + entityTypeId
            );
            sqlCommandList.add(
                    "delete from system.displayaccessmap_b0"
                            + " where display_id not in (select displaysettings_id from system.display_b0)"
            );
            sqlCommandList.add(
                    "delete from system.displaysearchfield_b0"
                            + " where display_settings_id not in (select displaysettings_id from system.display_b0)"
            );
            sqlCommandList.add(
                    "delete from system.displayusersettings_b0"
                            + " where display_id not in (select displaysettings_id from system.display_b0)"
            );
            sqlCommandList.add(
                    "delete from system.displayusersubscription_b0"
                            + " where display_id not in (select displaysettings_id from system.display_b0)"
            );
            // A relation is dropped if either its parent or its dependent display is gone. It must
            // run before the entry cleanup below, which checks entries against the relations that
            // remain.
            sqlCommandList.add(
                    "delete from system.displayrelation_b0"
                            + " where parent_display_settings_id not in (select displaysettings_id from system.display_b0)"
                            + " or depend_display_settings_id not in (select displaysettings_id from system.display_b0)"
            );
            sqlCommandList.add(
                    "delete from system.displayrelationentry_b0"
                            + " where displaysettingsrelation_id not in (select displaysettingsrelation_id from system.displayrelation_b0)"
            );
            sqlCommandList.add(
                    "delete from system.displaylistaggregation_b0"
                            + " where displaysettings_id not in (select displaysettings_id from system.display_b0)"
            );
            // In SQL, AND binds tighter than OR, so a row is removed if it points at a missing
            // dashboard type or at a missing display.
            sqlCommandList.add(
                    "delete from system.dashboarddisplayrelation_b0"
                            + " where dashboard_id is not null and dashboard_id not in (select dashboardtype_id from SYSTEM.ipdashboardtype)"
                            + " or display_id is not null and display_id not in (select displaysettings_id from system.display_b0)"
            );

            // Subquery of the lookup formats that target this table in this workspace. The updates
            // below append " and upper(ff.field_type)='...'" to it, so it has to end in an open
            // WHERE clause.
            String fieldFormatsToDeleteQuery = "select ff.field_format_id from "
                    + "system.ipfieldformat ff where lower(ff.lookup_entity)=lower('" + tableName + "')"
                    + " and workspace_id=" + workspaceId;

            // Fields of other types that use one of these lookup formats are moved to a generic
            // format before the formats are deleted. INTEGER maps to FieldFormat.INTEGER, STRING
            // to FieldFormat.STRING and VIRTUAL to FieldFormat.DEFAULT_HISTORY, and formats of any
            // other field type are not remapped.
            sqlCommandList.add(
                    "update system.ipentityfield set "
                            + "field_format_id = " + FieldFormat.INTEGER + " where "
                            + "field_format_id in (" + fieldFormatsToDeleteQuery + " and upper(ff.field_type)='"
                            + "INTEGER')"
            );
            sqlCommandList.add(
                    "update system.ipentityfield set "
                            + "field_format_id = " + FieldFormat.STRING + " where "
                            + "field_format_id in (" + fieldFormatsToDeleteQuery + " and upper(ff.field_type)='"
                            + "STRING')"
            );
            sqlCommandList.add(
                    "update system.ipentityfield set "
                            + "field_format_id = " + FieldFormat.DEFAULT_HISTORY + " where "
                            + "field_format_id in (" + fieldFormatsToDeleteQuery + " and upper(ff.field_type)='"
                            + "VIRTUAL')"
            );

            // The same three remaps are applied to the search format column of entity fields.
            sqlCommandList.add(
                    "update system.ipentityfield set "
                            + "search_field_format_id = " + FieldFormat.INTEGER + " where "
                            + "search_field_format_id in (" + fieldFormatsToDeleteQuery + " and upper(ff.field_type)='"
                            + "INTEGER')"
            );
            sqlCommandList.add(
                    "update system.ipentityfield set "
                            + "search_field_format_id = " + FieldFormat.STRING + " where "
                            + "search_field_format_id in (" + fieldFormatsToDeleteQuery + " and upper(ff.field_type)='"
                            + "STRING')"
            );
            sqlCommandList.add(
                    "update system.ipentityfield set "
                            + "search_field_format_id = " + FieldFormat.DEFAULT_HISTORY + " where "
                            + "search_field_format_id in (" + fieldFormatsToDeleteQuery + " and upper(ff.field_type)='"
                            + "VIRTUAL')"
            );

            // Display search fields get only the INTEGER and STRING remaps; VIRTUAL formats are
            // not remapped in this table.
            sqlCommandList.add(
                    "update system.displaysearchfield_b0 set "
                            + "field_format_id = " + FieldFormat.INTEGER + " where "
                            + "field_format_id in (" + fieldFormatsToDeleteQuery + " and upper(ff.field_type)='"
                            + "INTEGER')"
            );
            sqlCommandList.add(
                    "update system.displaysearchfield_b0 set "
                            + "field_format_id = " + FieldFormat.STRING + " where "
                            + "field_format_id in (" + fieldFormatsToDeleteQuery + " and upper(ff.field_type)='"
                            + "STRING')"
            );

            // Dashboard fields also get only the INTEGER and STRING remaps.
            sqlCommandList.add(
                    "update system.dashboardfield_b0 set "
                            + "fieldformat_id = " + FieldFormat.INTEGER + " where "
                            + "fieldformat_id in (" + fieldFormatsToDeleteQuery + " and upper(ff.field_type)='"
                            + "INTEGER')"
            );
            sqlCommandList.add(
                    "update system.dashboardfield_b0 set "
                            + "fieldformat_id = " + FieldFormat.STRING + " where "
                            + "fieldformat_id in (" + fieldFormatsToDeleteQuery + " and upper(ff.field_type)='"
                            + "STRING')"
            );

            // Subquery of this type's field ids. The access map delete that uses it must run
            // before ipentityfield rows are deleted further down, or it would match nothing.
            String entityFieldsToDeleteQuery = "select ef.entityfield_id from "
                    + "system.ipentityfield ef where ef.entitytype_id=" + entityTypeId;
            sqlCommandList.add("DELETE FROM system.fieldaccessmap_b0 WHERE "
                    + "entityfield_id in (" + entityFieldsToDeleteQuery + ")");

            // Per-type rows in access, history, comment, alert, calendar, array, attachment and
            // constraint tables are removed by the type id.
            sqlCommandList.add("DELETE FROM system.ipentityaccessmap WHERE "
                    + "ENTITYTYPE_ID = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.history WHERE "
                    + "entitytype_id = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.comment WHERE "
                    + "entitytype_id = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipalertlog"
                    + " WHERE entitytypeid = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipcalendarevent"
                    + " WHERE entitytype_id = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipintegerarray WHERE "
                    + "entitytype_id = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipstringarray WHERE "
                    + "entitytype_id = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipentityattachment WHERE "
                    + "ENTITY_TYPE_ID = " + entityTypeId);
            // Constraint entries are deleted before the constraints they belong to.
            sqlCommandList.add("DELETE FROM system.ipentityconstraintentry WHERE "
                    + "entitytype_id = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipentityconstraint WHERE entitytype_id = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipcalendareventmapping"
                    + " WHERE entitytype_id = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipentitybutton WHERE "
                    + "ENTITY_TYPE_ID = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipentitytype_iprule WHERE "
                    + "ENTITYTYPE_ID = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipentitynotification WHERE "
                    + "ENTITYTYPE_ID = " + entityTypeId);
            // A field mapping is deleted if this type is either its source or its destination.
            sqlCommandList.add("DELETE FROM system.ipentityfieldmapping WHERE "
                    + "DESTINATION_entitytype_id = " + entityTypeId
                    + " or SOURCE_entitytype_id=" + entityTypeId
            );
            sqlCommandList.add("DELETE FROM system.ipentityreconciliation"
                    + " WHERE ENTITYTYPE_ID = " + entityTypeId
            );
            sqlCommandList.add("DELETE FROM system.ipfieldreconcliaction"
                    + " WHERE ENTITY_TYPE_ID = " + entityTypeId
            );
            // Safe to delete only after every remap above has moved references off these formats;
            // it uses the same table name and workspace match as the subquery.
            sqlCommandList.add("DELETE FROM system.ipfieldformat WHERE lower("
                    + "LOOKUP_ENTITY) = lower('" + tableName + "')"
                    + " and workspace_id=" + workspaceId);
            // Fields are deleted before the type row that owns them.
            sqlCommandList.add("DELETE FROM system.ipentityfield WHERE "
                    + "ENTITYTYPE_ID = " + entityTypeId);
            sqlCommandList.add("DELETE FROM system.ipentitytype WHERE "
                    + "ENTITYTYPE_ID = " + entityTypeId);


            // The workspace short name is the schema part of each qualified name below; for
            // example, "ws1" and "orders" give "ws1.orders".
            String workspaceShortName = workspace.getAsString("shortName");
            String sqlTableMain = entityType.getAsString("sqlTableMain");
            String sqlTableAttr = entityType.getAsString("sqlTableAttr");

            // Physical objects are dropped only when the type records a table name. For a main
            // table named "v_orders", a view drop is added first, then the drop of the sequence
            // named by EntityDescription.getFullSequenceName, then the drop of "ws1.v_orders".
            if (!CommonUtils.isEmpty(sqlTableMain)) {
                if (sqlTableMain.startsWith("v_")) {
                    sqlCommandList.add(DDLEngine.getDropViewCommand(workspaceShortName, sqlTableMain, true));
                }
                sqlCommandList.add(
                        DDLEngine.generateDropSequenceCommand(EntityDescription.getFullSequenceName(workspaceShortName, sqlTableMain))
                );
                sqlCommandList.add(DDLEngine.generateDropTableCommand(workspaceShortName + "." + sqlTableMain));
            }
            // The attribute table is dropped on its own, whether or not a main table is recorded.
            if (!CommonUtils.isEmpty(sqlTableAttr)) {
                sqlCommandList.add(DDLEngine.generateDropTableCommand(workspaceShortName + "." + sqlTableAttr));
            }

            // Commands are joined with ";\n" and end with ";", so the log entry reads as a
            // runnable script.
            log.info("deleteEntityType sqlCommandList:\n" + StringUtils.join(sqlCommandList, ";\n") + ";");
            // All metadata deletes and DDL drops go to DDLEngine in one list, in the order they
            // were added.
            DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, sqlCommandList);
            // This method does not update caches or connections; the message asks the user to
            // restart the system, or to reset the cluster cache and reconnect to the database.
            ContextUtils.addMessage("Удаление завершено. Необходимо перезапустить систему или сбросить кеш кластера используя ссылку /json//cache/reset и перезапустить соединение с базой путем активации/деактивации любой таблицы.");
        }
    }

    /**
     * Функция удаления процесса
     *
     * @param workflowId идентификатор процесса
     */
    public static void deleteWorkflow(Integer workflowId) {
        // The workflow is looked up with a where clause; if no record is found, nothing is
        // deleted.
        EntityDTO wf = QueryUtils.select()
                .from(EntityNameConstants.WORKFLOW)
                .where("workflowId=" + workflowId)
                .getRecord();
        if (!CommonUtils.isEmpty(wf)) {
            // Transition ids are read before any deletes because buttons, access rows and rules
            // point at transitions, not at the workflow; once transitions are deleted these ids
            // could no longer be found.
            List<Integer> wfTransitionIds = QueryUtils.select("WORKFLOWTRANSITIONID")
                    .from("WORKFLOWTRANSITION")
                    .where("workflowId=" + workflowId)
                    .getIntegerList();
            List<String> sqlCommandList = new ArrayList<String>();
            // Each of the next three statements builds its filter with SQLUtils.in over the
            // collected transition ids.
            sqlCommandList.add("DELETE FROM ipbutton where " + SQLUtils.in("WORKFLOWTRANSITION_ID", wfTransitionIds, Integer.class));
            sqlCommandList.add("DELETE FROM ipworkflowtransitionaccess where " + SQLUtils.in("TRANSITION_ID", wfTransitionIds, Integer.class));
            sqlCommandList.add("DELETE FROM ipworkflowtransitionrule where " + SQLUtils.in("WORKFLOWTRANSITION_ID", wfTransitionIds, Integer.class));
            // Transitions, then steps, then the workflow itself, so each child row goes before its
            // parent.
            sqlCommandList.add("DELETE FROM ipworkflowtransition where WORKFLOW_ID=" + workflowId);
            sqlCommandList.add("DELETE FROM ipworkflowstep where WORKFLOW_ID=" + workflowId);
            sqlCommandList.add("DELETE FROM ipworkflow where WORKFLOW_ID=" + workflowId);
            // Unlike the entity type log, these commands are joined with newlines only, without
            // semicolons.
            log.info("deleteWorkflow " + workflowId + " sqlCommandList:\n" + StringUtils.join(sqlCommandList, "\n"));
            DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, sqlCommandList);
        }
    }

    /**
     * Функция удаления типа дашборда
     *
     * @param dashboardTypeId идентификатор дашборда
     */
    public static void deleteDashboardType(Integer dashboardTypeId) {
        // There is no existence check, so an unknown id simply runs three deletes that match no
        // rows.
        List<String> sqlCommandList = new ArrayList<String>();
        // Only the DASHBOARD form stored under this id is removed.
        sqlCommandList.add("DELETE FROM ipform"
                + " where ENTITY_ID=" + dashboardTypeId
                + " and FORM_TYPE='" + FormType.DASHBOARD.getName() + "'");
        // Reports are deleted before the dashboard type they belong to.
        sqlCommandList.add("DELETE FROM ipdashboardreport"
                + " WHERE DASHBOARDTYPE_ID=" + dashboardTypeId);
        sqlCommandList.add("DELETE FROM ipdashboardtype"
                + " WHERE DASHBOARDTYPE_ID=" + dashboardTypeId);
        log.info("deleteDashboardType " + dashboardTypeId + " sqlCommandList:\n"
                + StringUtils.join(sqlCommandList, "\n"));
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, sqlCommandList);
    }

    /**
     * Удаление роли; сейчас ничего не выполняет.
     *
     * @param roleId идентификатор роли
     */
    public static void deleteRole(Integer roleId) {

    }

}
