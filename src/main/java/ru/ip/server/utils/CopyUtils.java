/*
 * Copies configuration records into a destination workspace: dashboards, tables with their fields,
 * rules, buttons, access maps, notifications, constraints, calendar mappings and alerts, plus
 * displays, workflows, calendars, field formats, display and field mappings, daemons, integration
 * mappings and export sets. Nearly every copy clones an EntityDTO, rewrites its workspace id and
 * foreign keys, inserts it, and records a source-to-destination pair with CopyLogUtils.addCopyLog.
 * That copy log is the shared state. Later copies read it through getDestinationEntityId or the
 * mapping helpers to remap references and to skip objects already copied, so call order matters:
 * tables and displays before display relations and field mappings, workflow steps before field
 * access maps. cloneEntityType and cloneDisplay call each other, and ContextUtils environment
 * flags switch off validation, class library compilation or cluster cache sync while copying runs.
 */
package ru.ip.server.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.IntegerType;
import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.CalendarEventType;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.ExecutionTimer;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.workflow.jsonmodel.WorkflowJsonDefinition;
import ru.ip.server.support.ExceptionalTableUtils;

/**
 * Утилиты для копирования объектов в рамках рабочего пространства
 */
public class CopyUtils {
	private static final Log log = Log.getLogger(CopyUtils.class.getName());
		
	private CopyUtils() {
        //declare as private constructor to prevent initialization
    }
	
	/**
	 * Копирование дашборда в другое рабочее пространство
	 * 
	 * @param srcDashboardTypeId идентификатор исходного дашборда
	 * @param dstWorkspaceId идентификатор конечного рабочего пространства
	 */
	public static void cloneDashboardType(Integer srcDashboardTypeId, Integer dstWorkspaceId) {
		// A missing dashboard only logs a warning and returns; no copy-log entry is written, so a
		// later call will try again.
		EntityDTO srcDashboard = QueryUtils.getRecordById(EntityNameConstants.DASHBOARDTYPE, srcDashboardTypeId);
		
		if(CommonUtils.isEmpty(srcDashboard)) {
			log.warn("Дашборд " + srcDashboardTypeId + " не найден.");
			return;
		}
		
		// A system-workspace dashboard is never duplicated. Instead a copy-log pair is written
		// whose destination id equals the source id, so later copy-log lookups for this dashboard
		// return the original record.
		if(CommonUtils.isSame(srcDashboard.getAsInteger(FieldNameConstants.WORKSPACE_ID), Constants.SYSTEM_WORKSPACE_ID)) {
			log.warn("Экран " + srcDashboard.getAsString("dashboardName") + " относится к системному рабочему пространству. " 
					+ "Копирование отменено.");
			CopyLogUtils.addCopyLog(srcDashboard.getEntityTypeId(), srcDashboard.getKeyValue(), srcDashboard.getKeyValue(), dstWorkspaceId);
			return;
		}
		
		// The copy log makes repeated calls idempotent: once a destination exists for this
		// dashboard in the target workspace, the method returns before inserting anything.
		boolean isPrevClone = checkCopyLog(EntityNameConstants.DASHBOARDTYPE, srcDashboardTypeId, dstWorkspaceId);
		if(isPrevClone) {
			log.warn("Дашборд " + srcDashboardTypeId + " уже был скопирован в рабочее пространство " + dstWorkspaceId);
			return;
		}
		
		log.info("START: Копирование дашборда " + srcDashboardTypeId + " в рабочее пространство " + dstWorkspaceId);
		// The clone carries every source column; only the workspace id is changed before the
		// insert, and the insert gives dstDashboard the key that the relations below point to.
		EntityDTO dstDashboard = srcDashboard.clone();
		dstDashboard.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
		dstDashboard.doInsert();
		
		Integer dstDashboardId = dstDashboard.getKeyValue();
		// The dashboard pair is logged before the relations are processed, so any lookup made
		// while cloning displays already finds this dashboard's copy.
		CopyLogUtils.addCopyLog(srcDashboard.getEntityTypeId(), srcDashboard.getKeyValue(), dstDashboard.getKeyValue(), dstWorkspaceId);

		// The source id is concatenated into the filter; it comes from an Integer parameter, so
		// the text holds only a number.
		List<EntityDTO> dashboardDisplayRelationList = QueryUtils.select().from("DashboardDisplayRelation")
				.where("dashboardId=" + srcDashboardTypeId)
				.getRecordList();
		
		for(EntityDTO srcDashboardDisplayRelation : dashboardDisplayRelationList) {
			// Each relation's display is resolved through the copy log. If it has not been copied,
			// cloneDisplay is run and the lookup is repeated, because cloneDisplay returns nothing
			// and writes its result only to the copy log.
			Integer dstDisplayId = CopyLogUtils.getDestinationEntityId("Display", srcDashboardDisplayRelation.getAsInteger("displayId"), dstWorkspaceId);

			if(dstDisplayId == null) {
				log.warn("Копия экрана " + srcDashboardDisplayRelation.getAsInteger("displayId") + " не найдена в рабочем пространстве " + dstWorkspaceId + 
						". Попытка скопировать определение экрана в рабочее пространство " + dstWorkspaceId);
				cloneDisplay(srcDashboardDisplayRelation.getAsInteger("displayId"), dstWorkspaceId);
			}
			
			dstDisplayId = CopyLogUtils.getDestinationEntityId("Display", srcDashboardDisplayRelation.getAsInteger("displayId"), dstWorkspaceId);
			
			// The second lookup can still be null, for example when cloneDisplay returns early
			// because a display with the same viewName already exists in the destination and so
			// logs nothing. Such a relation is skipped rather than inserted with a null display.
			if(dstDisplayId == null) {
				log.warn("Копия экрана " + srcDashboardDisplayRelation.getAsInteger("displayId") + " не найдена в рабочем пространстве " + dstWorkspaceId + 
						" Связь " + srcDashboardDisplayRelation.getDisplayTag() + " пропускается.");
				continue;
			}
			
			// The nested entry copy sits inside this branch, so when the dashboard/display pair
			// already exists in the destination, neither the relation nor its entries are inserted
			// again.
			if(!QueryUtils.isExist("DashboardDisplayRelation", "dashboardId=" + dstDashboardId + " and displayId=" + dstDisplayId)) {
				//связь не дублируем, если она уже скопирована
				EntityDTO dstDashboardDisplayRelation = srcDashboardDisplayRelation.clone();
				dstDashboardDisplayRelation.set("dashboardId", dstDashboardId);
				dstDashboardDisplayRelation.set("displayId", dstDisplayId);
				dstDashboardDisplayRelation.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
				dstDashboardDisplayRelation.doInsert();

				// The new relation key is kept in a local variable so every copied entry below can
				// be re-parented to it.
				Integer ddrId = dstDashboardDisplayRelation.getKeyValue();
				CopyLogUtils.addCopyLog(srcDashboardDisplayRelation.getEntityTypeId(), srcDashboardDisplayRelation.getKeyValue(), dstDashboardDisplayRelation.getKeyValue(), 
						dstWorkspaceId);
				
				List<EntityDTO> dashboardDisplayRelationEntryList = QueryUtils.select().from("DashboardDisplayRelationEntry")
						.where("dashboardDisplayRelationId=" + srcDashboardDisplayRelation.getKeyValue())
						.getRecordList();
				
				for(EntityDTO srcDashboardDisplayRelationEntry : dashboardDisplayRelationEntryList) {
					EntityDTO dstDashboardDisplayRelationEntry = srcDashboardDisplayRelationEntry.clone();
					// Each entry points at the relation, the dashboard and the display, so all
					// three keys are rewritten to the destination ids; only the workspace id and
					// these keys differ from the source entry.
					dstDashboardDisplayRelationEntry.set("dashboardDisplayRelationId", ddrId);
					dstDashboardDisplayRelationEntry.set("dashboardId", dstDashboardId);
					dstDashboardDisplayRelationEntry.set("displayId", dstDisplayId);
					dstDashboardDisplayRelationEntry.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
					dstDashboardDisplayRelationEntry.doInsert();
					
					CopyLogUtils.addCopyLog(srcDashboardDisplayRelationEntry.getEntityTypeId(), srcDashboardDisplayRelationEntry.getKeyValue(), dstDashboardDisplayRelationEntry.getKeyValue(), dstWorkspaceId);
				}
			}
		}
		
		// The three form-definition strings are written again from the source and saved with a
		// second update once all relations exist. UPDATED_TIME gets the current time only when the
		// clone holds no value for it.
		dstDashboard.set("baseFormDefinition", srcDashboard.getAsString("baseFormDefinition"));
		dstDashboard.set("baseFormDefinitionTmp", srcDashboard.getAsString("baseFormDefinitionTmp"));
		dstDashboard.set("searchFormDefinition", srcDashboard.getAsString("searchFormDefinition"));
		dstDashboard.setIfEmpty(FieldNameConstants.UPDATED_TIME, new DateTime());
		dstDashboard.doUpdate();
		
		log.info("FINISH: Копирование дашборда " + srcDashboardTypeId + 
				" в рабочее пространство " + dstWorkspaceId + " (dashboardId=" + dstDashboardId + ")");
	}
	
	/**
	 * Копирование заданной общей классовой библиотеки
	 * 
	 * @param srcLibId идентифкатор источника
	 * @param dstWorkspaceId идентификтор рабочего пространства
	 */
	public static void cloneClassLibrary(final Integer srcLibId, final Integer dstWorkspaceId){
        // The lookup is by primary key on the classlibrary entity; a missing record returns
        // silently.
        EntityDTO srcRecord = QueryUtils.select().from("classlibrary").whereId(srcLibId).getRecord();
        
        if(CommonUtils.isEmpty(srcRecord)) {
        	// TODO Сообщение про несуществующую запись
        	return;
        }
        
        // Library records from the system workspace are skipped with only a trace message and no
        // copy-log entry. equals is called on the constant, so a record with a null workspace id
        // compares unequal and is copied.
        if(Constants.SYSTEM_WORKSPACE_ID.equals(srcRecord.getAsInteger(FieldNameConstants.WORKSPACE_ID))){
			log.trace("Skip copying SYSTEM classLibrary " + srcRecord.getAsString(FieldNameConstants.DISPLAY_NAME) + " (" + srcLibId +")");
			return;
		}
        
        EntityDTO dstRecord = srcRecord.clone();
        dstRecord.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);

        // The record is written through DatabaseUtils.directInsert instead of doInsert; the copy
        // log below reads the key that dstRecord holds after this insert.
        DatabaseUtils.directInsert(dstRecord);
        
        CopyLogUtils.addCopyLog(srcRecord.getEntityTypeId(), srcRecord.getKeyValue(), dstRecord.getKeyValue(), dstWorkspaceId);
	}
	
	/**
	 * Копирование определения таблицы в другое рабочее пространство
	 * 
	 * @param srcEntityTypeId идентификатор исходной таблицы
	 * @param dstWorkspaceId идентификатор рабочего пространства куда копируется таблица
	 */
	public static void cloneEntityType(final Integer srcEntityTypeId, final Integer dstWorkspaceId) {
		// Passing null as the table name makes the three-argument overload keep the source table
		// name.
		cloneEntityType(srcEntityTypeId, dstWorkspaceId, null);
	}
	
	/**
	 * 
	 * @param srcEntityTypeId идентификатор исходной таблицы
	 * @param dstWorkspaceId идентификатор рабочего пространства куда копируется таблица
	 * @param dstTableName имя скопированной таблицы
	 */
	public static void cloneEntityType(final Integer srcEntityTypeId, final Integer dstWorkspaceId, String dstTableName) {
		// The timer's stop(label) calls below mark the time after each stage: displays, fields,
		// rules, buttons, access maps, notifications, constraints, calendar mappings and alerts.
		ExecutionTimer et = new ExecutionTimer(CopyUtils.class, "cloneEntityType " + srcEntityTypeId + " to workspace " + dstWorkspaceId);
		
		// Both environment flags stay raised during the copy so that each inserted child record
		// does not trigger entity validation or class library compilation. skipEntityValidation is
		// lowered again near the end of this method.
		ContextUtils.setEnvironmentVar("skipEntityValidation", true); 
		//отключаем компиляцию классовой библиотеки на время копирования
		ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", true);
		
		// A missing source table returns silently, with no copy-log entry and no message.
		EntityDTO srcEntityType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, srcEntityTypeId);
		
		if(CommonUtils.isEmpty(srcEntityType)) {
			// TODO Сообщение
			return;
		}
		
		// emptySub keeps dstTableName when it has text and otherwise falls back to the source's
		// tableName. For example, a null argument with a source tableName of "orders" gives
		// "orders".
		dstTableName = CommonUtils.emptySub(dstTableName, srcEntityType.getAsString("tableName"));
		
		// The exceptional-table check uses the destination name, so a table listed as
		// system-exceptional is copied even when its source lives in the system workspace.
		boolean isSysException = ExceptionalTableUtils.isSystemExceptionalTableName(dstTableName);
		
		// Other system-workspace tables are not copied; a copy-log pair mapping the table to
		// itself lets later lookups, such as those in cloneDisplay, resolve to the system table.
		if(!isSysException && CommonUtils.isSame(srcEntityType.getAsInteger(FieldNameConstants.WORKSPACE_ID), Constants.SYSTEM_WORKSPACE_ID)) {
			log.warn("Таблица '" + srcEntityType.getAsString("tableName") + "' относится к системному рабочему пространству. " 
					+ "Копирование отменено.");
			CopyLogUtils.addCopyLog(srcEntityType.getEntityTypeId(), srcEntityType.getKeyValue(), srcEntityType.getKeyValue(), dstWorkspaceId);
			return;
		}
		
		// If the destination workspace already has a table with this name, the method returns
		// without a copy-log entry. A caller such as cloneDisplay, which looks the copy up
		// afterwards, then gets null and throws ServerException.
		if(QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
				.where("workspaceId=:_ws_id and tableName=:_tbl_name")
				.bind("_ws_id", dstWorkspaceId)
				.bind("_tbl_name", dstTableName)
				.getCount().intValue() > 0) {
			//Если таблица с таким именем уже существует в заданном рабочем пространстве, пропускаем клонирование
			ContextUtils.addMessage("Таблица '" + dstTableName + "' уже зарегистрирована в рабочем пространстве " + dstWorkspaceId);
			log.warn("Таблица '" + dstTableName + "' уже зарегистрирована в рабочем пространстве " + dstWorkspaceId);
			return;
		}
		
		log.trace("START: Копирование таблицы " + srcEntityType.getAsString("tableName") + 
				" в рабочее пространство " + dstWorkspaceId + " с именем " + dstTableName);
		
		// The destination workspace is read from the cache here; its default calendar id is used
		// later when calendar event mappings are copied.
		Workspace workspace = CacheManager.getInstance().getWorkspace(dstWorkspaceId);
		
		EntityDTO dstEntityType = srcEntityType.clone();
		//временно указываем исходную таблицу в качестве базовой
		dstEntityType.set("baseEntityTypeId", srcEntityTypeId);
		dstEntityType.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
		dstEntityType.set("tableName", dstTableName);
		// The copy is inserted inactive; this method does not switch it to active later.
		dstEntityType.set("isActive", false);
		// dsType is set again from the source as a string, so the copy keeps the source's
		// data-source type.
		dstEntityType.set("dsType", srcEntityType.getAsString("dsType"));
		
		//поднимаем флаг, указывающий на то что рабочее пространство с которым идет работа сейчас разворачивается
		ContextUtils.setEnvironmentVar("__is_workspace_deploying", true);
		//копируем таблицу
		dstEntityType.doInsert();
		
		//возвращаем базовую таблицу
		dstEntityType.set("baseEntityTypeId", srcEntityType.getAsInteger("baseEntityTypeId"));
		// The update restores the source's own base table after the insert. Between the insert and
		// this update, the new record points at the source table as its base.
		dstEntityType.doUpdate();

		
		// The new key becomes the entityTypeId of every child definition copied below.
		Integer dstEntityTypeId = dstEntityType.getKeyValue();
		
		// The table pair is logged before displays are cloned. cloneDisplay looks this pair up and
		// would otherwise call cloneEntityType again for the same table.
		CopyLogUtils.addCopyLog(srcEntityType.getEntityTypeId(), srcEntityType.getKeyValue(), dstEntityType.getKeyValue(), dstWorkspaceId);
		
		// Ordering with nulls first copies displays that have no details display first.
		// cloneDisplay resolves detailsDisplayId through the copy log, so if display B names
		// display A as its details display, A is already copied and B finds its copy.
		List<Integer> srcDisplayIds = QueryUtils.select().from("Display")
				.where("entityTypeId=:_src_et_id")
				.bind("_src_et_id", srcEntityTypeId)
				.orderBy("detailsDisplayId nulls first")
				.getIds();
		
		//клонировать определение экранов
		for(Integer srcDisplayId : srcDisplayIds) {
			// cloneDisplay throws when a display id cannot be loaded; nothing here catches it, so
			// such a failure stops the remaining stages of the table copy.
			cloneDisplay(srcDisplayId, dstWorkspaceId);
		}
		et.stop("Displays copied");
		
		// Fields are copied after displays and before rules; copyEntityFields skips names that the
		// destination table already has.
		copyEntityFields(srcEntityType, dstWorkspaceId, dstEntityTypeId);
		et.stop("Fields copied");

		List<EntityDTO> srcRuleList = QueryUtils.select().from(EntityNameConstants.ENTITYRULE)
				.where("entityTypeId=:_src_et_id").bind("_src_et_id", srcEntityTypeId)
				.getRecordList();
		// Each rule is inserted in its own try block, so a failing rule is logged with its rule
		// and event ids and the loop moves on to the next rule.
		for(EntityDTO srcRule : srcRuleList) {
			try {
				EntityDTO dstRule = srcRule.clone();
				dstRule.set("entityTypeId", dstEntityTypeId);
				dstRule.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
				dstRule.doInsert();

				CopyLogUtils.addCopyLog(srcRule.getEntityTypeId(), srcRule.getKeyValue(), dstRule.getKeyValue(), dstWorkspaceId);
			} catch(Exception e) {
				log.error("Failed copy entityRule for dstEntityTypeId=" + dstEntityTypeId
						+ ", ruleId=" + srcRule.getAsInteger("ruleId")
						+ ", eventId=" + srcRule.getAsInteger("eventId")
						+ ": " + ExceptionUtils.getCauseMessage(e));
			}
		}
		et.stop("Rules copied");
		
		List<EntityDTO> srcButtonList = QueryUtils.select().from(EntityNameConstants.ENTITYBUTTON)
				.where("entityTypeId=:_src_et_id").bind("_src_et_id", srcEntityTypeId)
				.getRecordList();
		// Buttons are inserted without a try block, so an exception here ends the method before
		// access maps and the later stages are copied.
		for(EntityDTO srcEntityButton : srcButtonList) {
			EntityDTO dstEntityButton = srcEntityButton.clone();
			dstEntityButton.set("entityTypeId", dstEntityTypeId);
			dstEntityButton.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			dstEntityButton.doInsert();

			CopyLogUtils.addCopyLog(srcEntityButton.getEntityTypeId(), srcEntityButton.getKeyValue(), dstEntityButton.getKeyValue(), dstWorkspaceId);
		}
		et.stop("Buttons copied");
		
		List<EntityDTO> srcAccessMapList = QueryUtils.select().from(EntityNameConstants.ENTITYACCESSMAP)
				.where("entityTypeId=:_src_et_id").bind("_src_et_id", srcEntityTypeId)
				.getRecordList();
		// Access maps are copied one by one; an insert that fails is logged and skipped, and no
		// copy-log entry is written for it.
		for(EntityDTO srcAccessMap : srcAccessMapList) {
			EntityDTO dstAccessMap = srcAccessMap.clone();
			dstAccessMap.set("entityTypeId", dstEntityTypeId);
			dstAccessMap.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			try {
				dstAccessMap.doInsert();
				CopyLogUtils.addCopyLog(srcAccessMap.getEntityTypeId(), srcAccessMap.getKeyValue(), dstAccessMap.getKeyValue(), dstWorkspaceId);
			} catch (Exception e) {
				log.error("Failed copy AccessMap with id=" + srcAccessMap.getId() + ": " + ExceptionUtils.getCauseMessage(e));
			} 
			
		}
		et.stop("AccessMaps copied");
		
		List<EntityDTO> srcNotificationList = QueryUtils.select().from(EntityNameConstants.ENTITYNOTIFICATION)
				.where("entityTypeId=:_src_et_id").bind("_src_et_id", srcEntityTypeId)
				.getRecordList();
		// Each notification is inserted first, so its new key can be given to its recipients in
		// the nested loop.
		for(EntityDTO srcNotification : srcNotificationList) {
			EntityDTO dstNotification = srcNotification.clone();
			dstNotification.set("entityTypeId", dstEntityTypeId);
			dstNotification.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			dstNotification.doInsert();
			
			CopyLogUtils.addCopyLog(srcNotification.getEntityTypeId(), srcNotification.getKeyValue(), dstNotification.getKeyValue(), dstWorkspaceId);
			
			// Recipients are found by the source notification's key; the column name is written in
			// upper case both in this filter and in the set call below.
			List<EntityDTO> srcNotificationRecipientList = QueryUtils.select().from(EntityNameConstants.NOTIFICATIONRECIPIENT)
					.where("ENTITYNOTIFICATIONID=:_n_id")
					.bind("_n_id", srcNotification.getKeyValue())
					.getRecordList();
			for(EntityDTO srcNotificationRecipient : srcNotificationRecipientList) {
				EntityDTO dstNotificationRecipient = srcNotificationRecipient.clone();
				dstNotificationRecipient.set("ENTITYNOTIFICATIONID", dstNotification.getKeyValue());
				// The recipient takes the workspace id from the inserted notification, which was
				// just set to dstWorkspaceId.
				dstNotificationRecipient.set(FieldNameConstants.WORKSPACE_ID, dstNotification.getAsInteger(FieldNameConstants.WORKSPACE_ID));
				dstNotificationRecipient.doInsert();
				
				CopyLogUtils.addCopyLog(srcNotificationRecipient.getEntityTypeId(), srcNotificationRecipient.getKeyValue(), dstNotificationRecipient.getKeyValue(), dstWorkspaceId);
			}
		}
		et.stop("Notifications copied");
		
		List<EntityDTO> entityConstraintList = QueryUtils.select().from(EntityNameConstants.ENTITYCONSTRAINT)
				.where("isActive=true and entityTypeId=:_src_et_id")
				.bind("_src_et_id", srcEntityTypeId)
				.getRecordList();
		// Only active constraints are copied. They are rebuilt through
		// EntityConstraintUtils.createEntityConstraint from the type, field names and
		// reconciliation flag rather than cloned, and the id it returns is logged as the
		// destination.
		for(EntityDTO entityConstraintDTO : entityConstraintList) {
			EntityConstraint entityConstraint = new EntityConstraint(entityConstraintDTO);
			Integer descConstraintId = EntityConstraintUtils.createEntityConstraint(dstEntityTypeId, entityConstraint.getConstraintType(),
					entityConstraint.getFieldNames(),
					entityConstraint.forReconsiliation());
			
			CopyLogUtils.addCopyLog(entityConstraintDTO.getEntityTypeId(), entityConstraintDTO.getKeyValue(), descConstraintId, dstWorkspaceId);
		}
		et.stop("EntityConstraints copied");
		
		List<EntityDTO> calendarEventMappingList = QueryUtils.select().from(EntityNameConstants.CALENDAREVENTMAPPING)
				.where("isActive=true and entityTypeId=:_src_et_id")
				.bind("_src_et_id", srcEntityTypeId)
				.getRecordList();
		for(EntityDTO srcCalendarEventMapping : calendarEventMappingList) {
			EntityDTO dstCalendarEventMapping = srcCalendarEventMapping.clone();
			dstCalendarEventMapping.set("entityTypeId", dstEntityTypeId);
			dstCalendarEventMapping.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			
			// A calendar reference is remapped through the copy log. When the source calendar has
			// no copy in the destination, the lookup gives null.
			Integer srcCalendarId = srcCalendarEventMapping.getAsInteger("calendarId");
			if(srcCalendarId != null){
				Integer dstCalendarId = CopyLogUtils.getDestinationEntityId(EntityNameConstants.CALENDAR, srcCalendarId, dstWorkspaceId);
				dstCalendarEventMapping.set("calendarId", dstCalendarId);
			}
			// The workspace's calendar id is then filled into the mapping when no calendar is set,
			// which covers both a source mapping with no calendar and a calendar with no copy.
			dstCalendarEventMapping.setIfEmpty("calendarId", workspace.getCalendarId());
			DatabaseUtils.directInsert(dstCalendarEventMapping);
			
			CopyLogUtils.addCopyLog(srcCalendarEventMapping.getEntityTypeId(), srcCalendarEventMapping.getKeyValue(),dstCalendarEventMapping.getKeyValue(), dstWorkspaceId);
		}
		et.stop("CalendarEventMappings copied");

		List<EntityDTO> alertList = QueryUtils.select().from(EntityNameConstants.ALERT)
				.where("isActive=true and entityTypeId=:_src_et_id")
				.bind("_src_et_id", srcEntityTypeId)
				.getRecordList();
		// Only active alerts are copied; each is re-parented to the new table and the destination
		// workspace.
		for(EntityDTO srcAlert : alertList) {
			EntityDTO dstAlert = srcAlert.clone();
			dstAlert.set("entityTypeId", dstEntityTypeId);
			dstAlert.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			dstAlert.doInsert();
			
			CopyLogUtils.addCopyLog(srcAlert.getEntityTypeId(), srcAlert.getKeyValue(), dstAlert.getKeyValue(), dstWorkspaceId);
		}
		et.stop("Alerts copied");
		
		// The validation flag is lowered only here; __skipClassLibraryCompilation is not reset by
		// this method.
		ContextUtils.setEnvironmentVar("skipEntityValidation", false); 
		
		log.trace("FINISH: Копирование таблицы " + srcEntityType.getAsString("tableName") + 
				" в рабочее пространство " + dstWorkspaceId + " (новый entityTypeId=" + dstEntityTypeId + ")");
		et.stop();
	}
	
	/**
	 * Copies the active field definitions of a table to another table, skipping names the
	 * destination already has; for TABLE sources the primary-key field is left out.
	 */
	public static void copyEntityFields(EntityDTO srcEntityType, Integer dstWorkspaceId, Integer dstEntityTypeId){
		Integer srcEntityTypeId = srcEntityType.getId();
		
		// A null result from SourceType.fromString, including for a null dsType, is replaced with
		// TABLE.
		SourceType sType = CommonUtils.nullSub(SourceType.fromString(srcEntityType.getAsString("dsType")), SourceType.TABLE);
		String eFieldQuery = "isActive=1 and entityTypeId=" + srcEntityTypeId;
		if(sType == SourceType.TABLE){
			// The primary-key name is quoted into the filter text, so for TABLE sources that field
			// is never read here or copied.
			eFieldQuery += " and fieldName<>'" + srcEntityType.getAsString("pkFieldName") + "'";	
		}
		
		List<EntityDTO> srcFieldList = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
				.where(eFieldQuery)
				.getRecordList();
		
		// Names are brought to system case before any comparison, so the contains check below
		// matches names that differ only in letter case.
		List<String> srcFieldNames = srcFieldList.stream()
				.map(field -> CommonUtils.toSystemCase(field.getAsString("fieldName")))
				.collect(Collectors.toList());
		
		// An empty field list ends the method with an error log and no insert.
		if(CommonUtils.isEmpty(srcFieldNames)) {
			log.error("copyEntityFields: entityFields not found for source entityTypeId=" + srcEntityType.getId());
			return;
		}
		
		// The bound name list selects only those source names that already exist on the
		// destination table; the returned names are normalized the same way.
		List<String> dstFieldNames = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
				.where("entityTypeId=:_et_id and fieldName in (:_f_names)")
				.bind("_et_id", dstEntityTypeId)
				.bind("_f_names", srcFieldNames, SystemDataType.STRING)
				.getStringList("fieldName").stream()
						.map(CommonUtils::toSystemCase)
						.collect(Collectors.toList());

		// Equal counts mean every source name already exists, so nothing is inserted. With 5
		// source fields and 5 found, the method returns; with 5 and 3 found, the loop inserts 2
		// fields and logs a warning for the other 3.
		if(srcFieldNames.size() == dstFieldNames.size()){
			log.warn(String.format("EntityFields with names '%s' already registered in entityType with id: %s", srcFieldNames, dstEntityTypeId));
			return;
		}

		// копируем поля
		for(EntityDTO srcField : srcFieldList) {
			String srcFieldName = CommonUtils.toSystemCase(srcField.getAsString("fieldName"));
			// The check uses the list read before the loop and does not see fields inserted during
			// it.
			if(!dstFieldNames.contains(srcFieldName)){
				EntityDTO dstField = srcField.clone();
				dstField.set("entityTypeId", dstEntityTypeId);
				dstField.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
				dstField.doInsert();
				CopyLogUtils.addCopyLog(srcField.getEntityTypeId(), srcField.getKeyValue(), dstField.getKeyValue(), dstWorkspaceId);
			}else{
				log.warn(String.format("EntityField with name '%s' already registered in entityType with id: %s", srcField.getAsString("fieldName"), dstEntityTypeId));
			}
		}
	}
	
	/**
	 * Copies field access maps of one workspace to another, remapping each field and workflow step
	 * through the copy log.
	 */
	public static void copyFieldAccessMaps(Integer srcWorkspaceId, Integer destWorkspaceId) {
		
    	// All field access maps of the source workspace are read, with no isActive filter.
    	List<EntityDTO> fieldAccessMaps = QueryUtils.select()
    			.from("fieldaccessmap")
    			.where("workspaceId=:_ws_id").bind("_ws_id", srcWorkspaceId)
    			.getRecordList();
    	
    	if(CommonUtils.isEmpty(fieldAccessMaps)) {
    		return;
    	}
    	
		// Both id lists can hold duplicates or nulls; they are passed to the copy-log mapping
		// helpers as they are.
		List<Integer> srcFieldIds = fieldAccessMaps.stream()
				.map(fa -> fa.getAsInteger("entityFieldId")).collect(Collectors.toList());
		
		List<Integer> srcWorkflowStepIds = fieldAccessMaps.stream()
				.map(fa -> fa.getAsInteger("workflowStepId")).collect(Collectors.toList());
    	
    	// Both mappings depend on fields and workflow steps having already been copied and logged
    	// for the destination workspace.
    	Map<Integer, Integer> fieldIdMapping = CopyLogUtils.getEntityFieldIdMapping(srcFieldIds, destWorkspaceId);
    	Map<Integer, Integer> workflowStepIdMapping = CopyLogUtils.getDestinationEntityIdMapping(EntityNameConstants.WORKFLOWSTEP, srcWorkflowStepIds, destWorkspaceId);
    	
    	// An empty mapping stops the whole copy with an error log, rather than skipping map by
    	// map.
    	if(MapUtils.isEmpty(fieldIdMapping)) {
    		// TODO поднять исключение fieldIdMapping is empty 
    		log.error("Failed copyFieldAccessMaps: fieldIdMapping is empty");
    		return;
    	}
    	
    	if(MapUtils.isEmpty(workflowStepIdMapping)) {
    		// TODO поднять исключение workflowStepIdMapping is empty 
    		log.error("Failed copyFieldAccessMaps: workflowStepIdMapping is empty");
    		return;
    	}

		// return inside this lambda skips only the current map, and the per-map catch keeps one
		// failing insert from stopping the rest.
		fieldAccessMaps.forEach(srcFieldAccess -> {
			try {
				EntityDTO destFieldAccess = srcFieldAccess.clone();
				
				Integer destFieldId = fieldIdMapping.get(srcFieldAccess.getAsInteger("entityFieldId"));
				Integer destStepId = workflowStepIdMapping.get(srcFieldAccess.getAsInteger("workflowStepId"));
				
				// A map whose field or step has no copy in the destination is skipped with a
				// warning.
				if (destFieldId == null || destStepId == null) {
					log.warn("Destination fieldId or stepId not found for source fieldAccessMap with id=" + srcFieldAccess.getId() + " and destination workspaceId=" + destWorkspaceId);
					return; // Пропуск fieldAccess при переносе, когда destFieldId или destStepId == null
				}
				
				destFieldAccess.set("entityFieldId", destFieldId);
				destFieldAccess.set("workflowStepId", destStepId);
				destFieldAccess.set(FieldNameConstants.WORKSPACE_ID, destWorkspaceId);
				destFieldAccess.doInsert();
				
				CopyLogUtils.addCopyLog(srcFieldAccess.getEntityTypeId(), srcFieldAccess.getId(), destFieldAccess.getId(), destWorkspaceId);
			} catch (Exception e) {
				log.error("Failed copy fieldAccessMap with id=" + srcFieldAccess.getId() + ": " + ExceptionUtils.getCauseMessage(e), e);
			}
		});
	}
	
	/**
	 * Копирование рабочего процесса (бизнес-процесса)
	 * 
	 * @param srcWorkflowId идентификтор исходного процесса
	 * @param dstWorkspaceId идентификатор рабочего пространства куда копируется процесс
	 * @throws IOException
	 */
	public static void cloneWorkflow(Integer srcWorkflowId, Integer dstWorkspaceId) throws IOException {
		// Passing null keeps the source workflow's display name.
		cloneWorkflow(srcWorkflowId, dstWorkspaceId, null);
	}
	
	/**
	 * Копирование рабочего процесса (бизнес-процесса)
	 * 
	 * @param srcWorkflowId идентификтор исходного процесса
	 * @param dstWorkspaceId идентификатор рабочего пространства куда копируется процесс
	 * @param newName отображаемое имя скопированного процесса
	 * @throws IOException
	 */
	public static void cloneWorkflow(Integer srcWorkflowId, Integer dstWorkspaceId, String newName) throws IOException{
		// Only a null record is treated as not found here; the method returns without a message.
		EntityDTO srcWorkflow = QueryUtils.getRecordById(EntityNameConstants.WORKFLOW, srcWorkflowId);
		
		if(srcWorkflow == null){
			// TODO Сообщение
			return;
		}
		
		// Delegates to the overload taking the loaded record, which does the copy and returns the
		// new workflow; that result is not passed on here.
		cloneWorkflow(srcWorkflow, dstWorkspaceId, newName);
	}
	
	/**
	 * Создание копии исходного процесса, находящеется в том же рабочем пространстве
	 * 
	 * @param srcWorkflow исходный процесс
	 * @param newName имя нового процесса
	 * @return объект EntityDTO нового процесса
	 * @throws IOException
	 */
	public static EntityDTO cloneWorkflow(EntityDTO srcWorkflow, String newName) throws IOException {
		// A copy in the same workspace must have a name; an empty name throws ValidationException
		// before anything is inserted.
		if(CommonUtils.isEmpty(newName)){
			throw new ValidationException("Specify a name for the workflow copy");
		}
		
		// The destination workspace is the source's own workspace, read from its record.
		return cloneWorkflow(srcWorkflow, srcWorkflow.getAsInteger(FieldNameConstants.WORKSPACE_ID), newName);
	}
	
	/**
	 * Копирование исходного процесса
	 * 
	 * @param srcWorkflow исходный процесс
	 * @param dstWorkspaceId идентификатор рабочего пространства куда копируется процесс
	 * @return объект EntityDTO нового процесса
	 * @throws IOException
	 */
	public static EntityDTO cloneWorkflow(EntityDTO srcWorkflow, Integer dstWorkspaceId) throws IOException {
		// A null name keeps the source's display name.
		return cloneWorkflow(srcWorkflow, dstWorkspaceId, null);
	}
	
	/**
	 * 
	 * @param srcWorkflow исходный процесс
	 * @param dstWorkspaceId идентификатор рабочего пространства куда копируется процесс
	 * @param newName отображаемое имя скопированного процесса
	 * @return объект EntityDTO нового процесса
	 * @throws IOException
	 */
	public static EntityDTO cloneWorkflow(EntityDTO srcWorkflow, Integer dstWorkspaceId, String newName) throws IOException{
		//поднимаем флаг, указывающий, что не нужно синхронизировать кеш с другими узлами
		ContextUtils.setEnvironmentVar("__skipClusterCacheSync", true);
		//отключаем компиляцию классовой библиотеки на время копирования
		ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", true);
		
		// The first-step and default-step references are cleared before the insert because they
		// hold source step ids and a source short name; they are set from the step mappings once
		// the steps are copied.
		EntityDTO dstWorkflow = srcWorkflow.clone();
		dstWorkflow.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
		dstWorkflow.set("firstStepId", null);
		dstWorkflow.set("firstStepSN", null);
		dstWorkflow.set("defaultStepId", null);
		if(!CommonUtils.isEmpty(newName)){
			dstWorkflow.set(FieldNameConstants.DISPLAY_NAME, newName);
		}
		
		// No copy-log check precedes this insert, so each call inserts a new workflow.
		dstWorkflow.doInsert();

		CopyLogUtils.addCopyLog(srcWorkflow.getEntityTypeId(), srcWorkflow.getId(), dstWorkflow.getId(), dstWorkspaceId);
		
		Integer dstWorkflowId = dstWorkflow.getId();
		
		// Both maps are filled inside the lambdas below, which is why they are effectively final
		// objects that are changed rather than reassigned. One maps step ids, the other step short
		// names.
		Map<Integer, Integer> stepIdMapping = new HashMap<>();
		Map<String, String> stepNameMapping = new HashMap<>();
		
		List<EntityDTO> srcSteps = QueryUtils.getRecordList("workflowstep", "workflowId=" + srcWorkflow.getId());
		srcSteps.forEach(srcStep -> {
			EntityDTO dstStep = srcStep.clone();
			dstStep.set("workflowId", dstWorkflowId);
			dstStep.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			dstStep.doInsert();
			
			CopyLogUtils.addCopyLog(srcStep.getEntityTypeId(), srcStep.getId(), dstStep.getId(), dstWorkspaceId);

			stepIdMapping.put(srcStep.getId(), dstStep.getId());
			// The destination short name is read after the insert, so it is the value stored on
			// the inserted step.
			stepNameMapping.put(srcStep.getShortName(), dstStep.getShortName());
		});
		
		Map<Integer, Integer> transitionIdMapping = new HashMap<>();
		Map<String, String> transitionNameMapping = new HashMap<>();
		
		List<EntityDTO> srcTransitions = QueryUtils.getRecordList("workflowtransition", "workflowId=" + srcWorkflow.getId());
		srcTransitions.forEach(srcTransition -> {
			EntityDTO dstTransition = srcTransition.clone();
			dstTransition.set("workflowId", dstWorkflowId);
			// Both ends of each transition are translated through the step map; an id not in the
			// map, such as a null step, becomes null.
			dstTransition.set("fromStepId", stepIdMapping.get(srcTransition.getAsInteger("fromStepId")));
			dstTransition.set("toStepId", stepIdMapping.get(srcTransition.getAsInteger("toStepId")));
			dstTransition.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			dstTransition.doInsert();
			
			CopyLogUtils.addCopyLog(srcTransition.getEntityTypeId(), srcTransition.getId(), dstTransition.getId(), dstWorkspaceId);

			transitionIdMapping.put(srcTransition.getId(), dstTransition.getId());
			transitionNameMapping.put(srcTransition.getShortName(), dstTransition.getShortName());
		});
		
		// Transition rules are selected by the source transition ids collected above and
		// re-pointed to the new transitions.
		List<EntityDTO> srcTrRules = QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITIONRULE)
				.where("workflowTransitionId in (:_tr_ids)")
				.bind("_tr_ids", transitionIdMapping.keySet())
				.getRecordList();
		srcTrRules.forEach(strTrRule -> {
			EntityDTO dstTrRule = strTrRule.clone();
			dstTrRule.set("workflowId", dstWorkflowId);
			dstTrRule.set("workflowTransitionId", transitionIdMapping.get(strTrRule.getAsInteger("workflowTransitionId")));
			dstTrRule.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			dstTrRule.doInsert();
			
			CopyLogUtils.addCopyLog(strTrRule.getEntityTypeId(), strTrRule.getId(), dstTrRule.getId(), dstWorkspaceId);
		});
		
		List<EntityDTO> srcTrAccessMaps = QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITIONACCESS)
				// Копируем права на переходы, кроме прав отдельных пользователей
				.where("transitionId in (:_tr_ids) and accessObject<>'"+ AccessObjectType.USER.getName() + "'")
				.bind("_tr_ids", transitionIdMapping.keySet())
				.getRecordList();
		srcTrAccessMaps.forEach(srcTrAccess -> {
			EntityDTO dstTrAccess = srcTrAccess.clone();
			dstTrAccess.set("workflowId", dstWorkflowId);
			// Each copied access row is re-parented to the new workflow and to the transition id
			// it maps to.
			dstTrAccess.set("transitionId", transitionIdMapping.get(srcTrAccess.getAsInteger("transitionId")));
			dstTrAccess.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			dstTrAccess.doInsert();
			
			CopyLogUtils.addCopyLog(srcTrAccess.getEntityTypeId(), srcTrAccess.getId(), dstTrAccess.getId(), dstWorkspaceId);
		});
		
		//Копируем ссылки на переходы и шаги
		if(!srcWorkflow.isFieldEmpty("firstStepId")){
			// Each reference is remapped only when the source holds a value; otherwise it stays
			// null as cleared before the insert.
			dstWorkflow.set("firstStepId", stepIdMapping.get(srcWorkflow.getAsInteger("firstStepId")));
		}
		
		if(!srcWorkflow.isFieldEmpty("firstStepSN")){
			dstWorkflow.set("firstStepSN", stepNameMapping.get(srcWorkflow.getAsString("firstStepSN")));
		}
		
		if(!srcWorkflow.isFieldEmpty("defaultStepId")){
			dstWorkflow.set("defaultStepId", stepIdMapping.get(srcWorkflow.getAsInteger("defaultStepId")));
		}
		
		// Links in the JSON definition are keyed by transition short name. Keys are rewritten to
		// destination names and links without a mapping are dropped; for example, links keyed A
		// and Z with only A mapped to B leave just B.
		if(!dstWorkflow.isFieldEmpty("definition")) {
			WorkflowJsonDefinition jsonDefinition = WorkflowJsonDefinition.fromJson(dstWorkflow.getAsString("definition"));
			
			Map<String, List<Map<String, Object>>> dstLinks = new HashMap<>();
			
			jsonDefinition.getLinks().forEach((t, c) -> {
				if(transitionNameMapping.get(t) != null) {
					dstLinks.put(transitionNameMapping.get(t), c);
				}
			});
			
			jsonDefinition.setLinks(dstLinks);
			dstWorkflow.set("definition", WorkflowJsonDefinition.toJson(jsonDefinition));
		}
		
		// One update stores the restored step references and the rewritten definition.
		dstWorkflow.doUpdate();
		
		// Both flags are lowered only on this normal return path.
		ContextUtils.setEnvironmentVar("__skipClusterCacheSync", false);
		ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", false);
		
		return dstWorkflow;
	}
	
	/**
	 * Проверка на существования копии объекта заданной сущности в рабочем пространстве
	 * 
	 * @param srcEntityTypeId идентификатор сущности
	 * @param srcEntityId идентификатор источника копии объекта
	 * @param dstWorkspaceId идентификтор рабочего пространства
	 * @return Boolean true - если копия объекта уже существует, иначе false
	 */
	public static Boolean checkCopyLog(Integer srcEntityTypeId, Integer srcEntityId, Integer dstWorkspaceId) {
		// A non-null destination id means a copy exists; this includes the pairs that map a system
		// record to itself.
		Integer recordId = CopyLogUtils.getDestinationEntityId(srcEntityTypeId, srcEntityId, dstWorkspaceId);
		return recordId != null;
	}
	
	/**
	 * Ремаппинг форматов полей
	 */
	public static void updateEntityFieldFormatLinks(Integer dstWorkspace, Map<Integer, Integer> fieldFormatIdMap) {
		// One system session is shared by all updates, while each update runs in its own
		// transaction, so one failed remap does not undo the others.
		Session dbSystemSession = HibernateUtil.getSystemSession();
		
		for(Map.Entry<Integer, Integer> ffMapEntry : fieldFormatIdMap.entrySet()) {
			updateEntityFieldFormat(dbSystemSession, dstWorkspace, ffMapEntry.getKey(), ffMapEntry.getValue());
		}

		// The compilation flag is lowered after all remaps; this method never raises it.
		ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", false);
		HibernateUtil.closeSession(dbSystemSession);
	}
	
	/**
	 * Finds distinct field formats that have a lookup entity, are used by fields of tables in the
	 * destination workspace, and belong to neither the system workspace nor the destination
	 * workspace. The workspace ids are concatenated into the SQL.
	 */
	public static List<Integer> getExternalFieldFormatIds(Integer dstWorkspaceId) {
		String externalFFQuery = "select distinct(ff.field_format_id) fieldformatid\n" +
				"from SYSTEM.ipfieldformat ff \n" +
				"join SYSTEM.ipentityfield ef on ff.field_format_id = ef.field_format_id \n" +
				"join SYSTEM.ipentitytype et on ef.entitytype_id = et.entitytype_id \n" +
				"where ff.lookup_entity is not null and not ff.workspace_id in ("+ Constants.SYSTEM_WORKSPACE_ID +", " + dstWorkspaceId + ") and et.workspace_id=" + dstWorkspaceId;
	
		log.info("externalFFQuery:\n" + externalFFQuery + "\n");
		
		return QueryUtils.selectSql(externalFFQuery)
				.getIntegerList();
	}
	
	/**
	 * Returns a map from each external field format id to the id the destination workspace should
	 * use; ids not found by whereIds have no entry. The map is meant for
	 * updateEntityFieldFormatLinks.
	 */
	public static Map<Integer, Integer> cloneFieldFormats(Workspace dstWorkspace, List<Integer> fieldFormatIds){
		Map<Integer, Integer> result = new HashMap<>();
		List<EntityDTO> externalFieldFormats = QueryUtils.select()
				.from(EntityNameConstants.FIELDFORMAT)
				.whereIds(fieldFormatIds)
				.getRecordList();
		
		for(EntityDTO externalFieldFormat : externalFieldFormats) {
			Integer localFFId = cloneFieldFormat(externalFieldFormat, dstWorkspace);
			result.put(externalFieldFormat.getId(), localFFId);
			// The copy-log pair is written even when cloneFieldFormat fell back to a shared simple
			// format, so the logged destination can then be that shared format's id.
			CopyLogUtils.addCopyLog(externalFieldFormat.getEntityTypeId(), externalFieldFormat.getKeyValue(), localFFId, dstWorkspace.getWorkspaceId());
		}
		
		return result;
	}

	/**
	 * Repoints every field in one workspace from one field format to another with a native update
	 * in its own transaction.
	 */
	private static void updateEntityFieldFormat(Session dbSystemSession, Integer workspaceId, Integer fromFFId, Integer newFFId) {
		String fieldUpdateQuery = "update system.ipentityfield set field_format_id=:newFfId where field_format_id = :oldFfId and workspace_id = :wsId";
		
		Transaction tx = dbSystemSession.beginTransaction();
		
		try {
			int updatedCount = dbSystemSession.createNativeQuery(fieldUpdateQuery)
					.setParameter("newFfId", newFFId, IntegerType.INSTANCE)
					.setParameter("oldFfId", fromFFId, IntegerType.INSTANCE)
					.setParameter("wsId", workspaceId, IntegerType.INSTANCE)
					.executeUpdate();
			
			tx.commit();
			
			// Zero updated rows is only logged; the transaction is already committed.
			if(updatedCount == 0) {
				log.warn("0 entityfields fieldFormat updated from " + fromFFId + " to " + newFFId);
			}
			
		} catch(Exception e) {
			// Failures are logged and rolled back without rethrowing, so the calling loop goes on
			// to the next mapping.
			log.error("Failed update entityfield format from " + fromFFId + " to " + newFFId);
			tx.rollback();
			
		} 		
		
	}

	/**
	 * Clones one field format into the workspace and returns the new id, or a simple format id for
	 * the same data type when the copy fails.
	 */
	private static Integer cloneFieldFormat(EntityDTO srcFieldFormatDTO, Workspace workspace) {
		try {
			EntityDTO localFieldFormat = srcFieldFormatDTO.clone();

			localFieldFormat.set(FieldNameConstants.WORKSPACE_ID, workspace.getWorkspaceId());
			// The display name gets the workspace short name in brackets, for example "Status" in
			// a workspace with short name "HR" becomes "Status (HR)".
			localFieldFormat.set("displayName", srcFieldFormatDTO.get("displayName") + " (" + workspace.getShortName() + ")");
			
			DatabaseUtils.directInsert(localFieldFormat);
			
			return localFieldFormat.getId();
			
		} catch(Exception e) {
			// Ищем простой формат по типу данных вместо скопированного.
			SystemDataType dataType = SystemDataType.fromString(srcFieldFormatDTO.getAsString("fieldType"));
			// Any exception during the clone or insert ends in this fallback, so the method
			// returns a simple format matching the source's fieldType instead of throwing.
			return FieldFormatUtils.getSimpleFieldFormatIdByDataType(dataType);
		}
	}

	
	/**
	 * Does in one pass what getExternalFieldFormatIds, cloneFieldFormats and
	 * updateEntityFieldFormatLinks do together: finds external lookup field formats of the
	 * workspace's fields, clones each whose lookup table exists in the workspace, and repoints
	 * those fields to the clone.
	 */
	public static void updateEntityFieldFormatOLD(Integer workspaceId) {
		// отключаем компиляцию классовой библиотеки на время копирования
		ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", true);
		ExecutionTimer et = new ExecutionTimer(CopyUtils.class, "updateEntityFieldFormat for  workspaceId " + workspaceId);
		
		Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
		
		EntityDescription etDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYTYPE);
		EntityDescription efDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYFIELD);
		EntityDescription ffDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.FIELDFORMAT);
		
		String fieldUpdateQuery = "update system.ipentityfield set field_format_id=:newFfId where field_format_id = :oldFfId and workspace_id = :wsId";

		StringBuilder sb = new StringBuilder("select");
		sb.append(" ff.field_format_id fieldformatid,");
		sb.append(" ef.entitytype_id entitytypeid,");
		sb.append(" et.table_name tablename,");
		sb.append(" ef.field_name fieldname,");
		sb.append(" ff.lookup_entity lookupentity,");
		sb.append(" ff.workspace_id ffworkspaceid,");
		sb.append(" et.workspace_id etworkspaceid");
		// Table names come from the cached entity descriptions; the workspace ids are concatenated
		// into the WHERE clause.
		sb.append(" from ").append(ffDesc.getSqlFullTableName(0)).append(" ff");
		sb.append(" join ").append(efDesc.getSqlFullTableName(0)).append(" ef on ff.field_format_id = ef.field_format_id");
		sb.append(" join ").append(etDesc.getSqlFullTableName(0)).append(" et on ef.entitytype_id = et.entitytype_id");
		sb.append(" where ");
		sb.append("ff.lookup_entity is not null and not ff.workspace_id in (").append(Constants.SYSTEM_WORKSPACE_ID).append(", ").append(workspaceId).append(") and et.workspace_id=" + workspaceId);
		
		String fieldFormatQuery = sb.toString();
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(Constants.SYSTEM_WORKSPACE_ID, fieldFormatQuery, new HashMap<>());
		// Each row is a map keyed by the lowercase aliases in the select list, one row per
		// matching entity field.
		List<Map<String, Object>> ffMapList = DBFactory.getInstance().getCompositeTableDAO().getMapBySqlQuery(queryDefinition);
		
		Session dbSystemSession = HibernateUtil.getSystemSession();
		
		for(Map<String, Object> ffMap : ffMapList) {
			Integer ffId = CastUtils.getIntegerValue(ffMap.get("fieldformatid"));
			String ffTableName = CastUtils.getStringValue(ffMap.get("lookupentity"));
			
			// A format is cloned only when a table named like its lookup entity exists in this
			// workspace; the name is quoted into the filter.
			if(QueryUtils.isExist(EntityNameConstants.ENTITYTYPE, "tableName='" + ffTableName + "' and workspaceId="+workspaceId)){
				EntityDTO srcFieldFormat = QueryUtils.getRecordById(EntityNameConstants.FIELDFORMAT, ffId);
				
				if(CommonUtils.isEmpty(srcFieldFormat)){
					// A format id returned by the join but not loadable by id stops the method
					// with IllegalArgumentException.
					throw new IllegalArgumentException("Формат поля с кодом " + ffId + " не найден!");
				}
				
				EntityDTO dstFieldFormat = srcFieldFormat.clone();
				dstFieldFormat.set(FieldNameConstants.WORKSPACE_ID, workspaceId);
				dstFieldFormat.set("displayName", dstFieldFormat.get("displayName") + " (" + workspace.getShortName() +")");
				
				dstFieldFormat.doInsert();
				
				CopyLogUtils.addCopyLog(srcFieldFormat.getEntityTypeId(), srcFieldFormat.getKeyValue(), dstFieldFormat.getKeyValue(), workspaceId);
				
				// The field remap for each format runs in its own committed transaction on the
				// shared system session.
				Transaction tx = dbSystemSession.beginTransaction();
				dbSystemSession.createSQLQuery(fieldUpdateQuery)
						.setInteger("newFfId", dstFieldFormat.getKeyValue())
						.setInteger("oldFfId", srcFieldFormat.getKeyValue())
						.setInteger("wsId", workspaceId)
						.executeUpdate();
				
				tx.commit();
			} else {
				// When the lookup table is absent, the format is not copied and the user gets a
				// warning message as well as the log entry.
				String warnMsg = "Таблица с именем '" + ffTableName + "' не найдена в рабочем пространстве " + workspace.getShortName() +", формат поля " + ffId + " не был скопирован.";
				log.warn(warnMsg);
				ContextUtils.addMessage(warnMsg, MessageType.WARNING);
			}
		}

		ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", false);
		HibernateUtil.closeSession(dbSystemSession);
		
		et.stop();
	}
	
	/** Копирование определения связи полей сущностей в рабочее пространство */
	public static void copyEntityFieldMapping(Integer srcWorkspaceId, Integer destWorkspaceId) {
		ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", true);
		
		List<Integer> srcEntityTypeIds = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
				.where("isActive=1 and workspaceId=:_ws_id")
				.bind("_ws_id", srcWorkspaceId)
				.getIds();
		
		// The same bound list is used for both sides, so a mapping is picked up when either its
		// source or its destination table belongs to the source workspace.
		List<EntityDTO> srcFieldMappings = QueryUtils.select().from(EntityNameConstants.ENTITYFIELDMAPPING)
				.where("isActive=1 and (sourceEntityTypeId in (:_et_ids) or destinationEntityTypeId in (:_et_ids))")
				.bind("_et_ids", srcEntityTypeIds)
				.getRecordList();
		
		// The copy-log map holds destination ids only for tables that have already been copied.
		Map<Integer, Integer> entityTypeIdMap = CopyLogUtils.getDestinationEntityIdMapping(EntityNameConstants.ENTITYTYPE, srcEntityTypeIds, destWorkspaceId);
		
		for(EntityDTO srcFieldMapping : srcFieldMappings) {
			Integer fromSourceEntityTypeId = srcFieldMapping.getAsInteger("sourceEntityTypeId");
			Integer fromDestinationEntityTypeId = srcFieldMapping.getAsInteger("destinationEntityTypeId");
			String sourceFieldName = srcFieldMapping.getAsString("sourceFieldName");
			String destinationFieldName = srcFieldMapping.getAsString("destinationFieldName");
			
			// A table with no copy keeps its original id. For example, a mapping from table 10
			// (copied as 110) to table 20 (not copied) becomes a mapping from 110 to 20.
			Integer toSourceEntityTypeId = Optional.ofNullable(entityTypeIdMap.get(fromSourceEntityTypeId)).orElse(fromSourceEntityTypeId);
			Integer toDestinationEntityTypeId = Optional.ofNullable(entityTypeIdMap.get(fromDestinationEntityTypeId)).orElse(fromDestinationEntityTypeId);
			
			// A mapping with the same two tables and the same two field names blocks the insert,
			// so running the copy twice adds nothing.
			Integer count = QueryUtils.select().from(EntityNameConstants.ENTITYFIELDMAPPING)
					.where("sourceEntityTypeId=:_src_et_id and destinationEntityTypeId=:_dst_et_id and sourceFieldName=:_s_f_name and destinationFieldName=:_d_f_name")
					.bind("_src_et_id", toSourceEntityTypeId)
					.bind("_dst_et_id", toDestinationEntityTypeId)
					.bind("_s_f_name", sourceFieldName)
					.bind("_d_f_name", destinationFieldName)
					.getCount().intValue();
			
			if(count == 0) {
				EntityDTO destFieldMapping = srcFieldMapping.clone();
				
				destFieldMapping.set("sourceEntityTypeId", toSourceEntityTypeId);
				destFieldMapping.set("destinationEntityTypeId", toDestinationEntityTypeId);
				destFieldMapping.set(FieldNameConstants.WORKSPACE_ID, destWorkspaceId);
				
				DatabaseUtils.directInsert(destFieldMapping);
				
				CopyLogUtils.addCopyLog(srcFieldMapping.getEntityTypeId(), srcFieldMapping.getKeyValue(), destFieldMapping.getKeyValue(), destWorkspaceId);
			}
		}
		
		ContextUtils.setEnvironmentVar("__skipClassLibraryCompilation", false);
	}
	
	/**
	 * Copies weekday rows from one calendar to another, skipping weekdays the destination calendar
	 * already has.
	 */
	public static void copyCalendarDays(Integer srcCalendarId, Integer dstCalendarId) {
		// The destination calendar supplies the key and workspace id written onto each copied day.
		EntityDTO dstCalendar = QueryUtils.getRecordById(EntityNameConstants.CALENDAR, dstCalendarId);
		
		List<EntityDTO> fromCalendarDays = QueryUtils.select().from(EntityNameConstants.CALENDARDAY)
				.where("calendarId=" + srcCalendarId)
				.orderBy("dayOfWeek")
				.getRecordList();
		
		for(EntityDTO fromCalenarDay : fromCalendarDays) {
			// Existence is checked per weekday, so only days missing from the destination are
			// inserted.
			if(!QueryUtils.isExist(EntityNameConstants.CALENDARDAY, "calendarId=" + dstCalendarId + " AND dayOfWeek=" + fromCalenarDay.getAsString("dayOfWeek"))) {
				EntityDTO toCalendarDay = fromCalenarDay.clone();
				
				toCalendarDay.set("calendarId", dstCalendar.getKeyValue());
				toCalendarDay.set(FieldNameConstants.WORKSPACE_ID, dstCalendar.getAsInteger("workspaceId"));
				
				toCalendarDay.doInsert();
				
				CopyLogUtils.addCopyLog(fromCalenarDay.getEntityTypeId(), fromCalenarDay.getKeyValue(), toCalendarDay.getKeyValue(), toCalendarDay.getAsInteger("workspaceId"));
			}
		}
	}
	
	public static Integer copyCalendarDefinition(Integer srcCalendarId, Integer dstWorkspaceId) {
		// A null display name keeps the source calendar's name.
		return copyCalendarDefinition(srcCalendarId, dstWorkspaceId, null);
	}
	
	/**
	 * Creates a new calendar from a source one, with its weekdays and exception events, and
	 * returns the new calendar id.
	 */
	public static Integer copyCalendarDefinition(Integer srcCalendarId, Integer dstWorkspaceId, String displayName) {
		Integer dstCalendarId = null;
		
		EntityDTO fromCalendar = QueryUtils.getRecordById(EntityNameConstants.CALENDAR, srcCalendarId);
		
		if(CommonUtils.isEmpty(fromCalendar)) {
			// An unknown source calendar throws ServerException rather than returning null.
			throw new ServerException("Календарь " + srcCalendarId + " не найден.");
		}
		
		EntityDTO toCalendar = fromCalendar.clone();
		
		// A null workspace leaves the source's workspace in place, making the copy in the same
		// workspace; the copy log then receives a null workspace id.
		if(dstWorkspaceId != null) {
			toCalendar.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
		}
		
		if(displayName != null) {
			toCalendar.set("displayname", displayName);
		}
		
		toCalendar.doInsert();
		
		dstCalendarId = toCalendar.getKeyValue();
		
		// Existing days of the new calendar are then removed, so the per-weekday existence check
		// in copyCalendarDays finds none and inserts every source day.
		CopyLogUtils.addCopyLog(fromCalendar.getEntityTypeId(), fromCalendar.getKeyValue(), toCalendar.getKeyValue(), dstWorkspaceId);
		
		// очистка дней календаря
		CalendarUtils.deleteCalendarDays(toCalendar.getKeyValue());
		
		// копирование дней
		copyCalendarDays(fromCalendar.getKeyValue(), toCalendar.getKeyValue());
		
		// копирование событий
		copyCalendarEvents(fromCalendar.getKeyValue(), toCalendar.getKeyValue());
		
		return dstCalendarId;
	}
	
	
	/**
	 * Copies exception-type events of a calendar to another calendar; there is no existence check,
	 * so each call inserts every matching event again.
	 */
	public static void copyCalendarEvents(Integer srcCalendarId, Integer toCalendarId) {
		EntityDTO dstCalendar = QueryUtils.getRecordById(EntityNameConstants.CALENDAR, toCalendarId);
		
		// The event-type filter is built by SQLUtils.in from CalendarEventType.getExceptionTypes.
		List<EntityDTO> fromEventList = QueryUtils.select().from(EntityNameConstants.CALENDAREVENT)
				.where("calendarId=" + srcCalendarId + " AND " + SQLUtils.in("eventType", CalendarEventType.getExceptionTypes(), String.class))
				.getRecordList();
		
		for(EntityDTO fromEvent : fromEventList) {
			EntityDTO toEvent = fromEvent.clone();
			
			toEvent.set("calendarId", dstCalendar.getKeyValue());
			toEvent.set(FieldNameConstants.WORKSPACE_ID, dstCalendar.getAsInteger(FieldNameConstants.WORKSPACE_ID));
			
			toEvent.doInsert();
			
			CopyLogUtils.addCopyLog(fromEvent.getEntityTypeId(), fromEvent.getKeyValue(), toEvent.getKeyValue(), toEvent.getAsInteger(FieldNameConstants.WORKSPACE_ID));
		}
	}
	
	/** Копирование определения экрана в рабочее пространство */
	public static void cloneDisplay(final Integer srcDisplayId, final Integer dstWorkspaceId) {
		log.trace("----------- START COPY DISPLAY " + srcDisplayId + " to WS=" + dstWorkspaceId);
	
		EntityDTO srcDisplay = QueryUtils.getRecordById("Display", srcDisplayId);
		
		if(CommonUtils.isEmpty(srcDisplay)) {
			// This exception is not caught in the shown callers, so in cloneDashboardType and
			// cloneEntityType it ends the whole copy.
			throw new IllegalArgumentException("Display with displaySettingsId=" + srcDisplayId + " not found");
		}
		
		Integer srcEntityTypeId = srcDisplay.getAsInteger("entityTypeId");
		// The exceptional check uses the display's source table id, so displays of those tables
		// are copied even from the system workspace.
		boolean isSystemExceptionalEntityTypeId = ExceptionalTableUtils.isSystemExceptionalTableId(srcEntityTypeId);
		
		if(!isSystemExceptionalEntityTypeId && CommonUtils.isSame(srcDisplay.getAsInteger(FieldNameConstants.WORKSPACE_ID), Constants.SYSTEM_WORKSPACE_ID)) {
			log.warn("Экран " + srcDisplay.getAsString("viewName") + " относится к системному рабочему пространству. " 
					+ "Копирование отменено.");
			// As with tables, a system display is logged as its own copy, so a later lookup
			// returns it instead of null.
			CopyLogUtils.addCopyLog(srcDisplay.getEntityTypeId(), srcDisplay.getKeyValue(), srcDisplay.getKeyValue(), dstWorkspaceId);
			return;
		}
		
		Integer destEntityTypeId = CopyLogUtils.getDestinationEntityId(EntityNameConstants.ENTITYTYPE, srcEntityTypeId, dstWorkspaceId);
		
		// When the table has no copy yet, cloneEntityType runs first; it clones every display of
		// that table, this one included. After it returns, the viewName check below finds that
		// copy and this call returns without a second insert.
		if(srcEntityTypeId != null && destEntityTypeId == null) {
			// Таблица экрана еще не скопирована - сначала копируем ее
			log.info("cloneDisplay: destEntityTypeId is null for srcEntityTypeId=" + srcEntityTypeId 
					+ " and dstWorkspaceId=" + dstWorkspaceId + ". cloneEntityType first.");
			
			cloneEntityType(srcEntityTypeId, dstWorkspaceId);
			
			destEntityTypeId = CopyLogUtils.getDestinationEntityId(EntityNameConstants.ENTITYTYPE, srcEntityTypeId, dstWorkspaceId);
			
			if(destEntityTypeId == null) {
				// A null lookup after cloneEntityType means the table copy logged nothing, for
				// example because a table with that name already exists in the destination.
				throw new ServerException("destEntityTypeId is NULL, sourceEntityTypeId=" + srcEntityTypeId + ", dstWorkspaceId=" + dstWorkspaceId);
			}
		}
		
		String viewName = srcDisplay.getAsString("viewName");

		// Display view names must be unique within the destination workspace; a clash adds a user
		// message and returns without a copy-log entry.
		if(QueryUtils.select().from("Display")
				.where("workspaceId=:_ws_id and viewName=:_view_name")
				.bind("_ws_id", dstWorkspaceId)
				.bind("_view_name", viewName)
				.getCount().intValue() > 0) {
			//Если экран с таким именем уже существует в заданном рабочем пространстве, пропускаем клонирование
			String msg = "Экран '" + viewName + "' уже зарегистрирован в рабочем пространстве " + dstWorkspaceId;
			ContextUtils.addMessage(msg);
			log.warn(msg);
			return;
		}
		
		EntityDTO dstDisplay = srcDisplay.clone();
		dstDisplay.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
		dstDisplay.set("entityTypeId", destEntityTypeId); // обратить внимание на null
		// usageType is set again from the source as a string, so the copy keeps the source's usage
		// type.
		dstDisplay.set("usageType", srcDisplay.getAsString("usageType"));
		
		if(!srcDisplay.isFieldEmpty("detailsDisplayId")) {
			Integer srcDetailsDisplayId = srcDisplay.getAsInteger("detailsDisplayId");
			// The details display is resolved through the copy log; if it has not been copied yet,
			// the copy gets null here. cloneEntityType orders displays so details displays come
			// first.
			Integer dstDetailsDisplayId = CopyLogUtils.getDestinationEntityId(srcDisplay.getEntityTypeId(), srcDetailsDisplayId, dstWorkspaceId);	
			dstDisplay.set("detailsDisplayId", dstDetailsDisplayId);
		}
		
		if(!srcDisplay.isFieldEmpty("newsFeedId")) {
			Integer srcNewsFeedId = srcDisplay.getAsInteger("newsFeedId");
			Integer dstNewsFeedId = CopyLogUtils.getDestinationEntityId(EntityNameConstants.NEWSFEED, srcNewsFeedId, dstWorkspaceId);
			
			if(dstNewsFeedId == null) {
				// A news feed without a copy in the destination is copied, and the id returned by
				// NewsFeedUtils is used.
				dstNewsFeedId = NewsFeedUtils.copyNewsFeedDefinition(srcNewsFeedId, dstWorkspaceId);
			}
			
			dstDisplay.set("newsFeedId", dstNewsFeedId);
		}
		
		dstDisplay.doInsert();
		
		Integer dstDisplayId = dstDisplay.getKeyValue();
		
		CopyLogUtils.addCopyLog(srcDisplay.getEntityTypeId(), srcDisplay.getKeyValue(), dstDisplay.getKeyValue(), dstWorkspaceId);
		
		List<EntityDTO> srcFieldList = QueryUtils.select().from("DisplaySearchField")
				.where("isActive=1 and displaySettingsId=" + srcDisplayId)
				.getRecordList();

		for(EntityDTO srcField : srcFieldList) {
	 		// A search field is skipped when the new display already has one with the same name;
	 		// the name is quoted into the filter text.
	 		if(!QueryUtils.isExist("DisplaySearchField", "displaySettingsId=" + dstDisplayId + " and fieldName='" + srcField.getAsString("fieldName") + "'")){
				EntityDTO dstField = srcField.clone();
				dstField.set("displaySettingsId", dstDisplayId);
				dstField.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
				dstField.doInsert();
				CopyLogUtils.addCopyLog(srcField.getEntityTypeId(), srcField.getKeyValue(), dstField.getKeyValue(), dstWorkspaceId);
			}else{
				log.trace(() -> "SearchField with name '" + srcField.getAsString("fieldName") + "' already registered in display with id: " + dstDisplayId);
			}
		}
		
		List<EntityDTO> srcAggrList = QueryUtils.select().from("DisplayListAggregation")
				.where("isActive=1 and displaySettingsId=" + srcDisplayId)
				.getRecordList();
		
		for(EntityDTO srcAggr : srcAggrList) {
			// List aggregations follow the same rule: only active rows, skipped when the new
			// display already has one with that field name.
			if(!QueryUtils.isExist("DisplayListAggregation", "displaySettingsId=" + dstDisplayId + " and fieldName='" + srcAggr.getAsString("fieldName") + "'")){
				EntityDTO dstField = srcAggr.clone();
				dstField.set("displaySettingsId", dstDisplayId);
				dstField.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
				dstField.doInsert();
				CopyLogUtils.addCopyLog(srcAggr.getEntityTypeId(), srcAggr.getKeyValue(), dstField.getKeyValue(), dstWorkspaceId);
			}else{
				log.trace(() -> "SearchField with name '" + srcAggr.getAsString("fieldName") + "' already registered in display with id: " + dstDisplayId);
			}
		}
		
		List<EntityDTO> accessMaps = QueryUtils.select()
				.from("displayaccessmap")
				.where("isActive=1 and displayId=:_ds_id")
				.bind("_ds_id", srcDisplayId)
				.getRecordList();
		
		// Only active access maps are copied, re-parented to the new display; there is no
		// duplicate check here.
		for(EntityDTO srcAccessMap : accessMaps) {
			EntityDTO destAccessMap = srcAccessMap.clone();
			
			destAccessMap.set("displayId", dstDisplayId);
			destAccessMap.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			
			destAccessMap.doInsert();
			
			CopyLogUtils.addCopyLog(destAccessMap.getEntityTypeId(), srcAccessMap.getKeyValue(), destAccessMap.getKeyValue(), dstWorkspaceId);
		}
		
		List<EntityDTO> srcListGrouping = QueryUtils.select()
				.from("sys_displaylistgrouping")
				.where("isActive=1 and displayId=:_ds_id")
				.bind("_ds_id", srcDisplayId)
				.getRecordList();
		
		for(EntityDTO srcListGroup : srcListGrouping) {
			EntityDTO destListGroup = srcListGroup.clone();
			
			destListGroup.set("displayId", dstDisplayId);
			destListGroup.set(FieldNameConstants.WORKSPACE_ID, dstWorkspaceId);
			
			// List groupings are written with DatabaseUtils.directInsert, and the copy log reads
			// the key held afterwards.
			DatabaseUtils.directInsert(destListGroup);
			
			CopyLogUtils.addCopyLog(destListGroup.getEntityTypeId(), srcListGroup.getKeyValue(), destListGroup.getKeyValue(), dstWorkspaceId);
		}
	}
	
	/**
	 * Копирование связей экранов из одного рабочего пространства в другое
	 */
	public static void copyDisplayRelations(Integer srcWorkspaceId, Integer destWorkspaceId) {
		// Display ids of the source workspace limit the relations read below and are the keys of
		// the copy-log map.
		List<Integer> srcDisplayIds = QueryUtils.select().from("Display")
				.where("isActive=1 and workspaceId=:_ws_id")
				.bind("_ws_id", srcWorkspaceId)
				.getIds();
		
		// Displays that have not been copied are absent from the map.
		Map<Integer, Integer> displayIdMap = CopyLogUtils.getDestinationEntityIdMapping(EntityNameConstants.DISPLAY_ID, srcDisplayIds, destWorkspaceId);
		
		// A relation is picked up when either its parent or its dependent display belongs to the
		// source workspace.
		List<EntityDTO> srcDisplayRelations = QueryUtils.select().from("DisplayRelation")
				.where("isActive=1 and (parentDisplaySettingsId in (:_ds_ids) or dependDisplaySettingsId in (:_ds_ids))")
				.bind("_ds_ids", srcDisplayIds)
				.getRecordList();
		
		for(EntityDTO srcDisplayRelation : srcDisplayRelations) {
			Integer fromParentDisplayId = srcDisplayRelation.getAsInteger("parentDisplaySettingsId");
			Integer fromDependDisplayId = srcDisplayRelation.getAsInteger("dependDisplaySettingsId");
			
			// Unmapped displays keep their original ids, so a relation can link a copied display
			// to one outside the destination workspace.
			Integer toParentDisplayId = Optional.ofNullable(displayIdMap.get(fromParentDisplayId)).orElse(fromParentDisplayId);
			Integer toDependDisplayId = Optional.ofNullable(displayIdMap.get(fromDependDisplayId)).orElse(fromDependDisplayId);
			
			
			// An existing relation between the same two displays blocks the insert, and its
			// entries are then not copied either.
			Integer count = QueryUtils.select().from("DisplayRelation")
					.where("parentDisplaySettingsId=:_p_ds_id and dependDisplaySettingsId=:_d_ds_id")
					.bind("_p_ds_id", toParentDisplayId)
					.bind("_d_ds_id", toDependDisplayId)
					.getCount().intValue();
			
			if(count == 0) {
				EntityDTO destDisplayRelation = srcDisplayRelation.clone();
				
				destDisplayRelation.set("parentDisplaySettingsId", toParentDisplayId);
				destDisplayRelation.set("dependDisplaySettingsId", toDependDisplayId);
				destDisplayRelation.set(FieldNameConstants.WORKSPACE_ID, destWorkspaceId);
				
				destDisplayRelation.doInsert();
				
				CopyLogUtils.addCopyLog(srcDisplayRelation.getEntityTypeId(), srcDisplayRelation.getKeyValue(), destDisplayRelation.getKeyValue(), destWorkspaceId);
				
				List<EntityDTO> relationEntryList = QueryUtils.select().from("DisplayRelationEntry")
						.where("displaySettingsRelationId=" + srcDisplayRelation.getKeyValue())
						.getRecordList();
				
				for(EntityDTO relationEntry : relationEntryList) {
					EntityDTO dstDRE = relationEntry.clone();
					// Each entry is re-parented to the new relation and carries the same remapped
					// parent and dependent display ids.
					dstDRE.set("displaySettingsRelationId", destDisplayRelation.getId());
					dstDRE.set("parentDisplaySettingsId", toParentDisplayId);
					dstDRE.set("dependDisplaySettingsId", toDependDisplayId);
					dstDRE.set(FieldNameConstants.WORKSPACE_ID, destWorkspaceId);
					
					dstDRE.doInsert();
					
					CopyLogUtils.addCopyLog(relationEntry.getEntityTypeId(), relationEntry.getKeyValue(), dstDRE.getKeyValue(), destWorkspaceId);
				}
			}
		}
	}
	
	/**
	 * Copies daemon records to another workspace, matching by daemon name so that a name already
	 * present in the destination is not inserted again.
	 */
	public static void copyDaemonInfo(Integer srcWorkspaceId, Integer destWorkspaceId) {
		List<EntityDTO> srcDaemonList = QueryUtils.select().from("deamonInfo")
				.where("workspaceId=:_src_ws_id").bind("_src_ws_id", srcWorkspaceId)
				.getRecordList();
		
		for(EntityDTO srcDaemon : srcDaemonList) {
			if(QueryUtils.select().from("deamonInfo")
					.where("workspaceId=:_dst_ws_id and deamonName=:_d_name").bind("_dst_ws_id", destWorkspaceId).bind("_d_name", srcDaemon.getAsString("deamonName"))
					.getCount().intValue() == 0) {
				
				EntityDTO destDaemon = srcDaemon.clone();
				destDaemon.set(FieldNameConstants.WORKSPACE_ID, destWorkspaceId);
				
				destDaemon.doInsert();
				
				CopyLogUtils.addCopyLog(srcDaemon.getEntityTypeId(), srcDaemon.getId(), destDaemon.getId(), destWorkspaceId);
			}
		}
	}
	
	/**
	 * Копирование маппинга интеграционных скриптов между рабочими пространствами
	 * @param fromWsId
	 * @param toWsId
	 */
	public static void copyIntegrationScriptMapping(Integer fromWsId, Integer toWsId) {
		List<EntityDTO> srcMappingList = QueryUtils.select().from("IntegrationEntityMapping")
				.where("isActive=1 and workspaceId=:_ws_id").bind("_ws_id", fromWsId)
				.getRecordList();
		
		for(EntityDTO srcMapping : srcMappingList) {
			EntityDTO dstMapping = srcMapping.clone();
			
			dstMapping.set("workspaceId", toWsId);
			
			DatabaseUtils.directInsert(dstMapping);
			
			// Field mappings refer to their entity mapping by short name, so they are read by the
			// source mapping's short name and written with the inserted copy's short name.
			List<EntityDTO> srcFieldMappings = QueryUtils.select().from("IntegrationFieldMapping")
					.where("isActive=1 and integrationentitymapping=:_src_map_id").bind("_src_map_id", srcMapping.getShortName())
					.getRecordList();
			
			for(EntityDTO srcFieldMapping : srcFieldMappings) {
				EntityDTO dstFieldMapping = srcFieldMapping.clone();
				
				dstFieldMapping.set("workspaceId", toWsId);
				dstFieldMapping.set("integrationentitymapping", dstMapping.getShortName());
				
				DatabaseUtils.directInsert(dstFieldMapping);
			}
		}
	}

	/**
	 * Копирование набора выгрузки в текущее рабочее пространство
	 * 
	 * @param srcExportDataId ID исходного набора
	 * @param displayName имя скопированного набора
	 */
	public static void copyExportData(Integer srcExportDataId, String displayName) {
		// The target workspace is the current context workspace, not a parameter.
		Integer workspaceId = ContextUtils.getWorkspaceId();

		EntityDTO srcExportData = QueryUtils.getRecordById("exportdata", srcExportDataId);

		// если исходный набор не найден
		if (CommonUtils.isEmpty(srcExportData)) {
			String notFoundMessage = String.format("Export Data %s not found.", srcExportDataId);

			log.warn(notFoundMessage);
			// A missing source set is reported both in the log and as an ERROR message to the
			// user, and nothing is inserted.
			ContextUtils.addMessage(notFoundMessage, "ERROR");

			return;
		}
		
		// скопируем набор и записи набора
		EntityDTO toExportData = srcExportData.clone();
		toExportData.set(FieldNameConstants.WORKSPACE_ID, workspaceId);

		if (displayName != null) {
			toExportData.set(FieldNameConstants.DISPLAY_NAME, displayName);
		}
		
		// результат выгрузки не копируем
		toExportData.set("exportresultid", null);
		// No copy-log entry is written for the export set or its entries.
		toExportData.doInsert();

		copyExportDataEntries(srcExportData.getKeyValue(), toExportData.getKeyValue());
		
		// The success message receives the source id and the copy's display name, which is the
		// given name or the source's own.
		ContextUtils.addMessage(LocalizationService.getInstance()
				.getLocalizedSystemMessage("CopyUtils.exportDataCopySuccess", srcExportDataId, toExportData.getAsString(FieldNameConstants.DISPLAY_NAME)));
	}

	/**
	 * Копирование записей набора выгрузки
	 * 
	 * @param srcExportDataId ID набора, откуда копируются записи
	 * @param dstExportDataId ID набора, куда копируются записи
	 */
	public static void copyExportDataEntries(Integer srcExportDataId, Integer dstExportDataId) {
		// Entries are copied in sortorder, each taking the key and workspace of the destination
		// set loaded here.
		EntityDTO dstExportData = QueryUtils.getRecordById("exportdata", dstExportDataId);

		List<EntityDTO> fromExportDataEntries = QueryUtils.select().from("exportdataentry")
				.where("exportdataid = " + srcExportDataId)
				.orderBy("sortorder")
				.getRecordList();

		for (EntityDTO fromExportDataEntry : fromExportDataEntries) {
			EntityDTO toExportDataEntry = fromExportDataEntry.clone();

			toExportDataEntry.set("exportdataid", dstExportData.getKeyValue());
			toExportDataEntry.set(FieldNameConstants.WORKSPACE_ID, dstExportData.getAsInteger(FieldNameConstants.WORKSPACE_ID));

			toExportDataEntry.doInsert();
		}
	}

	public static List<Integer> getAdditionalFieldFormatIds(Integer workspaceId) {
		// The cirelation description is looked up for the given workspace, and only the two format
		// columns are selected.
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(workspaceId, "cirelation");
		Set<Integer> ffIds = new HashSet<>();

		List<EntityDTO> relations = QueryUtils.select(Arrays.asList("ci1_format",
				"ci2_format")).from(entityDescription).getRecordList();

		// Duplicates collapse in the set; for example, rows (5, 7) and (5, null) give the set {5,
		// 7, null}.
		relations.forEach(relation -> {
			ffIds.add(relation.getAsInteger("ci1_format"));
			ffIds.add(relation.getAsInteger("ci2_format"));
		});

		// Nulls are removed before returning, so the example yields 5 and 7; the HashSet gives no
		// fixed order.
		return ffIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
	}

}
