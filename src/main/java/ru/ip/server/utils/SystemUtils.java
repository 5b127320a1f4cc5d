/*
 * Server-side static helpers that read metadata from CacheManager, query system tables through
 * QueryUtils, run statements through DDLEngine and read the server log. Lookup helpers translate
 * between table names, entity type ids and display settings ids, using the current workspace from
 * ContextUtils where none is given. deleteObsoleteSettings purges system rows whose parent entity
 * type, report, dashboard, user, workspace or display is gone.
 * generateDeleteObsoleteSettingsCommands only logs further delete statements in the same
 * commandList.add form. The log helpers return the newest server.log lines in file order, read
 * either directly or through a tac and grep pipeline.
 */
package ru.ip.server.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;

import ru.ip.server.Constants;
import ru.ip.server.OSCommandExecutor;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.Message;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;

public class SystemUtils {

	private static final Log log = Log.getLogger(SystemUtils.class);

	private SystemUtils() {
	}

	public static String getBaseURL() {
		return SystemProperties.getBaseURL();
	}

	/**
	 * Builds the download URL of an attachment including the current security token.
	 */
	public static String getAttachmentURL(Integer attachmentId) {
		return getBaseURL() + "/attachment/" + attachmentId + "/?security_token=" + ContextUtils.getToken();
	}
	
	/**
	 * Returns true exactly when CacheManager maps this workspace and table name to a non-null
	 * entity type id.
	 */
	public static Boolean checkTableExists(Integer workspaceId, String tableName) {
		Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(workspaceId, tableName);
		return entityTypeId!=null;
	}

	/**
	 * Same check against the workspace of the current context.
	 */
	public static Boolean checkTableExists(String tableName) {
		return checkTableExists(ContextUtils.getWorkspaceId(), tableName);
	}

	/**
	 * Looks for an active WORKSPACEMODULE row for the pair. Any exception is printed and reported
	 * as false, so a failing query looks the same as a module that is not deployed.
	 */
	public static Boolean checkModuleDeployed(Integer workspaceId, Integer moduleId) {
		try {
			return QueryUtils.isExist("WORKSPACEMODULE", "isActive=1 and workspaceId=" + workspaceId + " and moduleId=" + moduleId);
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			return false;
		}
	}

	/**
	 * Matches the module short name without regard to case, and both the module and its workspace
	 * link must be active. Single quotes in the name are doubled so that a name such as a'b stays
	 * one SQL literal. Any exception yields false, as in the id overload.
	 */
	public static Boolean checkModuleDeployed(Integer workspaceId, String moduleName) {
		StringBuilder sb = new StringBuilder();

		sb.append("select count(1) from system.ipworkspacemodule wsm join system.ipmodule m on wsm.module_id = m.module_id where m.is_active=1 and wsm.is_active=1 and wsm.workspace_id=").
				append(workspaceId).
				append(" and lower(m.short_name)=lower('").
				append(StringUtils.replace(moduleName, "'", "''")).
				append("')");

		try {
			Integer count = QueryUtils.selectSql(sb.toString()).getCount();
			return count > 0;
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			return false;
		}
	}

	/**
	 * Builds delete statements for integer fields that look up rootEntityType but does not run
	 * them; they are only logged as Java source lines. rootEntityType must resolve to an entity
	 * description, because its key field and table are used at once.
	 */
	public static void generateDeleteObsoleteSettingsCommands(String rootEntityType) {
		EntityDescription rootED = CacheManager.getInstance().getEntityDescription(rootEntityType);
		// Subquery over the key column of the root table. A referencing value that is not in it
		// counts as orphaned.
		String etSubQuery = "(select " + rootED.getKeyEntityField().getSqlFieldName() + " from " + rootED.getSqlFullTableName(0) + ")";
		// Finds field formats declared as integer lookups of the root type, with single quotes in
		// the type name doubled.
		List<Integer> etFFIds = QueryUtils.select("fieldFormatId").
				from("FieldFormat").where("patternType='lookupEntity' and lookupEntity='" + StringUtils.replace(rootEntityType, "'", "''") + "' and fieldType='INTEGER'").getIntegerList();
		// Keeps only workspace 1 integer fields using those formats, on entity types with id above
		// 1 that are not active abstract types. They are ordered by entity type, so the logged
		// commands group by table.
		List<Integer> efIds = QueryUtils.select("entityFieldId").from("EntityField").
				where(SQLUtils.in("fieldFormatId", etFFIds, Integer.class) + " and workspaceId=1 and fieldtype='INTEGER' and entityTypeId>1 and entityTypeId not in (select et.entitytype_id from system.ipentitytype et where et.is_active=1 and et.is_abstract=1)").orderBy("entityTypeId").getIntegerList();

		List<String> deleteCommands = new ArrayList<>();
		for (Integer efId : efIds) {
			EntityDTO etField = CacheManager.getInstance().getEntityField(efId);
			EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(etField.getAsInteger("entityTypeId"));
			EntityField eField = eDescription.getEntityField(etField.getAsString("fieldName"));
			// Array fields get no command. Every other field yields a delete of non-null values
			// missing from the root subquery, against the table of the field's SQL batch.
			if (!eField.isArray()){
				deleteCommands.add("commandList.add(\"delete from " + eDescription.getSqlFullTableName(eField.getSqlBatch()) + " where " + eField.getSqlFieldName() + " is not null and " + eField.getSqlFieldName() + " not in " + etSubQuery + "\");");
			}
		}
		// The result goes only to the log; nothing is returned and no data changes.
		log.info("deleteCommands:\n" + CommonUtils.join(deleteCommands, "\n") + "\n");
	}

	/**
	 * Purges orphaned rows from system tables as one command list run in the system workspace. In
	 * replication mode nothing is deleted and only a skip message is logged.
	 */
	public static void deleteObsoleteSettings() {
		if (!SystemProperties.getInstance().getReplicationMode()) {
			log.INFO("DELETING OBSOLETE OBJECTS");
			List<String> commandList = new ArrayList<>();
			// Each statement in this group removes rows whose reference column is set but names an
			// entity type id that no longer exists. The null checks keep rows that carry no
			// reference.
			commandList.add("delete from system.ipform where form_type in ('LIST', 'DETAILS', 'LIST', 'SEARCH') and not entity_id in (select entitytype_id from system.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentityfield where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentitytype_iprule where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentityaccessmap where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipdeamonjob where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentitynotification where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.history where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentityreconciliation where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipfieldreconcliaction where entity_type_id is not null and entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentitybutton where entity_type_id is not null and entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipalert where entitytypeid is not null and entitytypeid not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipalertlog where entitytypeid is not null and entitytypeid not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentityfieldmapping where source_entitytype_id is not null and source_entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentityfieldmapping where destination_entitytype_id is not null and destination_entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipimportentity where entity_type_id is not null and entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentitytransitionvote where entity_type_id is not null and entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentitytransitionlog where entity_type_id is not null and entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.comment where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentityconstraint where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipentityconstraintentry where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipexportdataentry where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipcalendarevent where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipstringarray where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipintegerarray where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipcalendareventmapping where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipnewsfeedsettings where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipcopylog where source_entity_type_id is not null and source_entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipcopylog where dest_entity_type_id is not null and dest_entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
			commandList.add("delete from SYSTEM.ipcopylog where dest_workspace_id is not null and dest_workspace_id not in (select workspace_id from SYSTEM.ipworkspace)");
			commandList.add("delete from SYSTEM.importlog_b0 where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");

			// Report group: forms, fields, dashboard links, relations, buttons and user settings
			// whose report type no longer exists.
			commandList.add("delete from system.ipform where lower(form_type) like 'report_%' and not entity_id in (select reporttype_id from SYSTEM.ipreporttype)");
			commandList.add("delete from SYSTEM.ipreportfield where reporttype_id is not null and reporttype_id not in (select reporttype_id from SYSTEM.ipreporttype)");
			commandList.add("delete from SYSTEM.ipdashboardreport where reporttype_id is not null and reporttype_id not in (select reporttype_id from SYSTEM.ipreporttype)");
			commandList.add("delete from SYSTEM.ipreportrelationentry where depend_report_type_id is not null and depend_report_type_id not in (select reporttype_id from SYSTEM.ipreporttype)");
			commandList.add("delete from SYSTEM.ipreportrelationentry where parent_report_type_id is not null and parent_report_type_id not in (select reporttype_id from SYSTEM.ipreporttype)");
			commandList.add("delete from SYSTEM.ipreportrelation where destination_report_type_id is not null and destination_report_type_id not in (select reporttype_id from SYSTEM.ipreporttype)");
			commandList.add("delete from SYSTEM.ipreportrelation where source_report_type_id is not null and source_report_type_id not in (select reporttype_id from SYSTEM.ipreporttype)");
			commandList.add("delete from SYSTEM.ipreportbutton where reporttype_id is not null and reporttype_id not in (select reporttype_id from SYSTEM.ipreporttype)");
			commandList.add("delete from SYSTEM.reportusersettings_b0 where report_type_id is not null and report_type_id not in (select reporttype_id from SYSTEM.ipreporttype)");

			// Dashboards of removed workspaces come first in the list. If the list runs in order,
			// the dashboard form, report and field statements after it also catch children of
			// those dashboards.
			commandList.add("delete from system.ipdashboardtype where workspace_id is not null and workspace_id not in (select workspace_id from SYSTEM.ipworkspace)");
			commandList.add("delete from system.ipform where lower(form_type) like 'dashboard_%' and not entity_id in (select dashboardtype_id from SYSTEM.ipdashboardtype)");
			commandList.add("delete from SYSTEM.ipdashboardreport where dashboardtype_id is not null and dashboardtype_id not in (select dashboardtype_id from SYSTEM.ipdashboardtype)");
			commandList.add("delete from SYSTEM.dashboardfield_b0 where dashboardtype_id is not null and dashboardtype_id not in (select dashboardtype_id from SYSTEM.ipdashboardtype)");

			// Memberships, sessions, votes and report settings of removed users, then memberships
			// of removed access groups.
			commandList.add("delete from SYSTEM.ipaccessgroup_ipuser where user_id is not null and user_id not in (select user_id from SYSTEM.ipuser)");
			commandList.add("delete from SYSTEM.ipusersession where user_id is not null and user_id not in (select user_id from SYSTEM.ipuser)");
			commandList.add("delete from SYSTEM.ipentitytransitionvote where user_id is not null and user_id not in (select user_id from SYSTEM.ipuser)");
			commandList.add("delete from SYSTEM.reportusersettings_b0 where user_id is not null and user_id not in (select user_id from SYSTEM.ipuser)");
			commandList.add("delete from SYSTEM.ipaccessgroup_ipuser where accessgroup_id is not null and accessgroup_id not in (select accessgroup_id from SYSTEM.ipaccessgroup)");

			// Outgoing mail and module links of workspaces that no longer exist.
			commandList.add("delete from system.ipemailout where workspace_id not in (select workspace_id from system.ipworkspace)");
			commandList.add("delete from system.ipworkspacemodule where workspace_id not in (select ws.workspace_id from system.ipworkspace ws)");

			// display related
			commandList.add("delete from system.display_b0 where entitytype_id is not null and entitytype_id not in (select entitytype_id from system.ipentitytype)");
			// display_b0 rows of removed entity types are listed first. If the list runs in order,
			// the statements after it also clear search fields, user settings, relations and
			// aggregations of those displays, and relation entries follow their relations for the
			// same reason.
			commandList.add("delete from system.displaysearchfield_b0 where display_settings_id not in (select displaysettings_id from system.display_b0)");
			commandList.add("delete from system.displayusersettings_b0 where display_id not in (select displaysettings_id from system.display_b0)");
			commandList.add("delete from system.displayrelation_b0 where parent_display_settings_id not in (select displaysettings_id from system.display_b0) or depend_display_settings_id not in (select displaysettings_id from system.display_b0)");
			commandList.add("delete from system.displayrelationentry_b0 where displaysettingsrelation_id not in (select displaysettingsrelation_id from system.displayrelation_b0)");
			commandList.add("delete from system.displaylistaggregation_b0 where displaysettings_id not in (select displaysettings_id from system.display_b0)");
			commandList.add("delete from system.dashboarddisplayrelation_b0 where dashboard_id is not null and dashboard_id not in (select dashboardtype_id from SYSTEM.ipdashboardtype) or display_id is not null and display_id not in (select displaysettings_id from system.display_b0)");

			// A failure is printed and not rethrown, so the caller cannot tell whether the purge
			// ran.
			try {
				DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, commandList);
			} catch (Exception e) {
				ExceptionUtils.printStackTrace(e);
			}
		} else {
			log.INFO("DELETING OBSOLETE OBJECTS SKIPPED - REPLICATION MODE");
		}
	}

	/**
	 * A null id returns null after an info log. Any other id is resolved through the cached
	 * display description.
	 */
	public static Integer getEntityTypeIdByDisplaySettingsId(Integer displayId) {
		if (displayId == null) {
			log.info("getEntityTypeIdByDisplaySettingsId: displayId is NULL");
			return null;
		}
		DisplayDescription dd = CacheManager.getInstance().getDisplayDescription(displayId);
		return dd.getEntityTypeId();
	}

	/**
	 * Alias that delegates straight to getEntityTypeIdByDisplaySettingsId.
	 */
	public static Integer getEntityTypeIdByDisplayId(Integer displayId) {
		return getEntityTypeIdByDisplaySettingsId(displayId);
	}

	/**
	 * Asks the cache for the default display of this entity type and view type.
	 */
	public static Integer getDisplaySettingsIdByEntityTypeId(Integer entityTypeId, ViewType viewType) {
		try {
			return CacheManager.getInstance().getDefaultDisplayDescriptionId(entityTypeId, viewType);
		} catch (Exception e) {
			log.error("Failed to getDisplaySettingsIdByEntityTypeId: " + ExceptionUtils.getCauseMessage(e));
			// return null instead of throwing
			return null;
		}
	}

	/**
	 * Resolves the id through the cached entity description and returns its table name.
	 */
	public static String getTableNameByEntityTypeId(Integer entityTypeId) {
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		return eDescription.getTableName();
	}

	/**
	 * Reverse of getTableNameByEntityTypeId in the current workspace. A name the cache does not
	 * know gives the null that checkTableExists tests for.
	 */
	public static Integer getEntityTypeIdByTableName(String tableName) {
		return CacheManager.getInstance().getEntityTypeId(ContextUtils.getWorkspaceId(), tableName);
	}

    /**
     * lineCount is clamped before reading. Null or a negative value becomes 1000, and anything
     * above 7500 becomes 7500, so a request for 20000 returns at most 7500 lines; zero passes
     * through and gives an empty list. The file is server.log in the directory from the
     * jboss.server.log.dir system property, and an IOException becomes a one-line message instead
     * of an exception.
     */
    public static List<String> getTailLogLines(Integer lineCount, String textToSearch) {
		if (lineCount == null || lineCount < 0) {
			lineCount = 1000;
		}
		if (lineCount > 7500) {
			lineCount = 7500;
		}
        String fileName = System.getProperty("jboss.server.log.dir") + "/server.log";
        try {
            return getTailFileLines(fileName, lineCount, textToSearch);
        } catch (IOException e) {
            log.error("Failed to read log file", e);
            return Collections.singletonList("Failed to read log file (see server log)");
        }
    }

    /**
     * Reads the file backwards from its end and keeps the lines that contain textToSearch,
     * ignoring case, or every line when textToSearch is empty. Reading stops at lineCount matches
     * or at 150000 lines scanned, whichever comes first. For example, with textToSearch "error"
     * and lineCount 10, a file whose last 150000 lines hold only 3 such lines yields just those 3.
     */
    public static List<String> getTailFileLines(String filePath, Integer lineCount, String textToSearch) throws IOException {

        List<String> logLines = new ArrayList<>();

		int maxScansAmount = 150000;
		int scannedCount = 0;
		int matchCount = 0;
		String line;
		boolean skipTextSearch = CommonUtils.isEmpty(textToSearch);

        File file = new File(filePath);
        try (ReversedLinesFileReader reader = new ReversedLinesFileReader(file, StandardCharsets.UTF_8)) {

			while ((line = reader.readLine()) != null && matchCount < lineCount && scannedCount < maxScansAmount) {
				if (skipTextSearch || StringUtils.containsIgnoreCase(line, textToSearch)) {
					// Inserting at the front undoes the backward read, so the list is in file
					// order with the newest line last.
					logLines.add(0, line);
					matchCount++;
				}
				// Every line read is counted, matched or not, so the 150000 cap also bounds
				// searches that rarely match.
				scannedCount++;
			}
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logLines;
    }

	/**
	 * The name is validated as a simple SQL relation name before it is joined into the command,
	 * which runs in the current workspace.
	 */
	public static void refreshMaterializedView(String matViewName) {
		ValidationUtils.validateSqlRelationSimpleName(matViewName);
		DDLEngine.executeCommand(ContextUtils.getWorkspaceId(), "REFRESH MATERIALIZED VIEW " + matViewName);
	}

	/**
	 * Runs a shell pipeline in the log directory: tac reverses server.log, the caller's grep
	 * expression filters it, and a second tac reverses the result again. The required " -m "
	 * option makes grep stop after that many matches counted from the newest line, and the second
	 * tac restores file order. A null expression gives an empty list; otherwise the lines come
	 * from the executor's message list.
	 */
	public static List<String> grepLogFile(String grepExpression) {

		if (grepExpression == null) {
			return new ArrayList<>();
		}

		if (!grepExpression.contains(" -m ")) {
			throw new ValidationException("please provide number of output lines with '-m' option");
		}

		String fullGrepCommand = "tac server.log | " + grepExpression + " | tac";

		try {
			OSCommandExecutor osCommandExecutor = new OSCommandExecutor();
			osCommandExecutor.exec(fullGrepCommand, System.getProperty("jboss.server.log.dir"));
			return osCommandExecutor.getMessageList().getMessageList().stream().map(Message::getMessage).collect(Collectors.toList());
		} catch (Exception e) {
			String errorMessage = "Failed to execute grep command '" + fullGrepCommand + "': " + ExceptionUtils.getCauseMessage(e);
			log.error(errorMessage, e);
			// Restores the thread's interrupt flag so that callers can still see the interruption.
			// The error text is then returned as the only line.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return Collections.singletonList(errorMessage);
		}

	}

}
