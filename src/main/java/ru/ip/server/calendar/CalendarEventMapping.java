/*
 * Keeps records of one entity type and their calendar event rows in step, in both directions. The
 * mapping settings come from a CALENDAREVENTMAPPING record, found by entity type id or passed in
 * as a DTO, and setContents copies them into the fields. syncRecordWithEvent pushes a record's
 * dates, title, colour and flags into its CALENDAREVENT row, inserting, updating or deleting that
 * row. syncEventWithRecord and createRecordByEvent go the other way: they write event changes onto
 * the source record or create a new record for an event that has none. The script fields are run
 * through JavaInterpreter against a ServerDTO that wraps the record, and the static methods list
 * the entity types that can be added to a calendar.
 */
package ru.ip.server.calendar;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SystemUtils;

public class CalendarEventMapping {


	/**
	 * Joins each mapping with its entity type, its event type and that entity type's default
	 * DETAILS display settings. The display and usage types are inlined as literals, while the
	 * workspace ids and event types are bound as lists. Because the joins are inner joins, a
	 * mapping whose entity type has no such display settings, or is outside the bound workspaces,
	 * yields no row.
	 */
	private static final String MAPPED_ENTITY_TYPE_QUERY =
		    "select "
		  + "cem.EVENT_TYPE EVENTTYPE, "
		  + "cet.DISPLAY_NAME EVENTNAME, "
		  + "et.ENTITYTYPE_ID ENTITYTYPEID, "
		  + "et.TABLE_NAME TABLENAME, "
		  + "et.DISPLAY_NAME DISPLAYNAME, "
		  + "cem.START_FIELD_NAME STARTFIELDNAME, "
		  + "cem.END_FIELD_NAME ENDFIELDNAME, "
		  + "cem.COLOR_CODE COLORCODE, "
		  + "ds.displaysettings_id DISPLAYSETTINGSID "
		  + "from ipcalendareventmapping cem "
		  + " join ipentitytype et "
		  + ("on et.entitytype_id = cem.entitytype_id "
				  +"and et.workspace_id in (:_ws_ids) ")
		  + "join ipcalendareventtype cet "
		  + "on cet.SHORT_NAME = cem.EVENT_TYPE "
		  + " join system.display_b0 ds "
		  + "on ds.entitytype_id = et.entitytype_id and ds.display_type = '"+ViewType.DETAILS.getName()+"'" +
		    " and ds.usage_type =  '"+ViewUsageType.DEFAULT.getName()+"'" +
		    " where "+ "cem.EVENT_TYPE in (:_event_types)";
	
	private static final Log log = Log.getLogger(CalendarEventMapping.class.getName());

	private Integer entityTypeId;
	private Integer displayId;
	private Integer workspaceId;
	private Boolean isActive;
	private String ifCondition;
	private String startFieldName;
	private String endFieldName;
	private String titleFieldName;
	private Integer calendarId;
	private String calendarIdCalculation;
	private String record2eventCalculation;
	private String event2recordCalculation;
	private String colorCode;
	private String colorCodeInactive;
	private String eventType;
	private String dayType;
	private Boolean isDragNDropOn;
	private String dragNDropCondition;
	private String reSizeCondition;
	private String parentEventIdCalculation;

	/**
	 * If no mapping record exists for the type, every field stays null and isEmpty() returns true,
	 * so both sync methods return at once.
	 */
	public CalendarEventMapping(Integer entityTypeId) {
		final EntityDTO eventMapping = QueryUtils.select().from(EntityNameConstants.CALENDAREVENTMAPPING)
				.where("entityTypeId=:etypeid").bind("etypeid", entityTypeId).getRecord();
		if (eventMapping != null && !eventMapping.isEmpty()) {
			setContents(eventMapping);
		}
	}
	
	public CalendarEventMapping(EntityDTO cemDTO) {
		super();
		setContents(cemDTO);
	}

	/**
	 * A null or empty DTO leaves all fields untouched. isActive and isDragNDropOn fall back to
	 * false when their column is null, so after a load they are never null.
	 */
	private void setContents(EntityDTO eventMappingDTO) {
		if ((eventMappingDTO != null) && !eventMappingDTO.isEmpty()) {
			entityTypeId = eventMappingDTO.getAsInteger("entityTypeId");
			// displayId is not read from the mapping record; it is looked up from the entity
			// type's DETAILS display settings, and it ends up in each synced event's
			// displaysettingsid.
			displayId = SystemUtils.getDisplaySettingsIdByEntityTypeId(entityTypeId, ViewType.DETAILS);
			workspaceId = eventMappingDTO.getAsInteger("workspaceId");
			isActive = eventMappingDTO.getAsBooleanNullSub("isActive",false);
			ifCondition = eventMappingDTO.getAsString("IFCONDITION");
			calendarId = eventMappingDTO.getAsInteger("CALENDARID");
			calendarIdCalculation = eventMappingDTO.getAsString("CALENDARIDCALCULATION");
			record2eventCalculation = eventMappingDTO.getAsString("MAPPINGCALCULATION");
			event2recordCalculation = eventMappingDTO.getAsString("eventRecordCalculation");
			startFieldName = eventMappingDTO.getAsString("STARTFIELDNAME");
			endFieldName = eventMappingDTO.getAsString("ENDFIELDNAME");;
			titleFieldName = eventMappingDTO.getAsString("TITLEFIELDNAME");
			colorCode = eventMappingDTO.getAsString("COLORCODE");
			colorCodeInactive = eventMappingDTO.getAsString("colorCodeInactive");
			eventType = eventMappingDTO.getAsString("EVENTTYPE");
			dayType = eventMappingDTO.getAsString("DAYTYPE");
			isDragNDropOn = eventMappingDTO.getAsBooleanNullSub("ISDRAGNDROPON", false);
			dragNDropCondition = eventMappingDTO.getAsString("DRAGNDROPCONDITION");
			reSizeCondition = eventMappingDTO.getAsString("RESIZECONDITION");
			parentEventIdCalculation = eventMappingDTO.getAsString("parentEventIdCalculation");
		}
	}
	
	public String getParentEventIdCalculation() {
		return parentEventIdCalculation;
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public String getIfCondition() {
		return ifCondition;
	}
	
	public String getStartFieldName() {
		return startFieldName;
	}
	
	public String getEndFieldName() {
		return endFieldName;
	}
	
	public String getTitleFieldName() {
		return titleFieldName;
	}
	
	public Integer getCalendarId() {
		return calendarId;
	}
	
	public String getCalendarIdCalculation() {
		return calendarIdCalculation;
	}
	
	public String getRecord2eventCalculation() {
		return record2eventCalculation;
	}
	
	public String getEventType() {
		return eventType;
	}
	
	public String getDayType() {
		return dayType;
	}
	
	public Boolean isActive() {
		return isActive;
	}

	public String getColorCode() {
		return colorCode;
	}
	
	/**
	 * An inactive record uses colorCodeInactive, falling back to colorCode when that is empty. For
	 * example, an inactive record with colorCodeInactive null and colorCode "green" gets "green",
	 * and an active record always gets colorCode.
	 */
	public String getColorCode(EntityDTO entityDTO) {
		if (entityDTO.isActive())
			return colorCode;
		else
			return CommonUtils.emptySub(colorCodeInactive, colorCode);
	}

	public Boolean isDragNDropOn() {
		return isDragNDropOn;
	}
	
	/**
	 * A non-empty dragNDropCondition, evaluated against the record, overrides the stored
	 * ISDRAGNDROPON flag. The flag applies only when no condition is set. syncEventWithRecord
	 * reads the field directly, not this method.
	 */
	public Boolean isDragNDropOn(EntityDTO entityDTO) {
		if (!CommonUtils.isEmpty(dragNDropCondition)) {
			return  CastUtils.getBooleanValue(JavaInterpreter.evalCondition(dragNDropCondition, entityDTO, null));
		} else {
			return isDragNDropOn;
		}
	}
	
	/**
	 * Resizing has no stored flag: without a condition it is always false.
	 */
	public Boolean isReSizeOn(EntityDTO entityDTO) {
		if (!CommonUtils.isEmpty(reSizeCondition)) {
			return  CastUtils.getBooleanValue(JavaInterpreter.evalCondition(reSizeCondition, entityDTO, null));
		} else {
			return false;
		}
	}
	
	public Boolean isEmpty(){
		return CommonUtils.isEmpty(entityTypeId);
	}
	
	/**
	 * Record-to-event sync also stops when the session-level skip flag is set, as
	 * createRecordByEvent does around its insert. The event-to-record direction does not check
	 * this flag.
	 */
	private boolean skipRecord2EventMapping() {
		if (skipEventMapping()) {
			return true;
		}
		if (ContextUtils.getSkipCalendarEventMapping()) {
			log.info("syncRecordWithEvent: skipCalendarEventMapping=true for current session");
			return true;
		}
		return false;
	}
	
	/**
	 * Looks up the existing event by the record's entity type and key. If ifCondition is false or
	 * no calendar can be resolved, an existing event is deleted. If a date is missing, the method
	 * returns and leaves any existing event as it was. Otherwise it fills the event, runs the
	 * record2event script, and inserts or updates the row.
	 */
	public void syncRecordWithEvent(EntityDTO recordDTO) {
		if (skipRecord2EventMapping()) {
			return;
		}
		
		// A mapping only serves records of its own entity type; a record of another type is
		// rejected rather than synced into the wrong event.
		if (!CommonUtils.isSame(entityTypeId,  recordDTO.getEntityTypeId())) {
			throw new IllegalArgumentException("CalendarEventMapping for entityTypeId=" + entityTypeId +
					" can't process event synchronization for record with different entityTypeId=" + recordDTO.getEntityTypeId());
		}
		// пробуем найти CALENDAREVENT
		boolean isNewEvent = false;
		EntityDTO event = QueryUtils.select().from(EntityNameConstants.CALENDAREVENT).
				where("entityTypeId=:etypeid and entityId=:id").bind("etypeid", recordDTO.getEntityTypeId()).
				bind("id", recordDTO.getKeyValue()).getRecord();
		
		// если не нашли, создаем новый экземпляр
		if (CommonUtils.isEmpty(event)) {
			isNewEvent = true;
			event = new EntityDTO(EntityNameConstants.CALENDAREVENT);
		}
		
		ServerDTO serverDTO = new ServerDTO(recordDTO);
		// When the record stops matching ifCondition, its existing event is removed, so the
		// calendar shows only records that pass the condition.
		if (!JavaInterpreter.evalCondition(getIfCondition(), serverDTO)) {
			log.trace(()->"Condition '" + getIfCondition() + "' = false");
			if (!isNewEvent) {
				log.trace(()->"Delete existing CalendarEvent.");
				DatabaseUtils.directDelete(event);
			}
			return; // дальше не нужно ничего делать
		}
		
		// The script may set calendarId and relatedCalendarIds, and a calendarId it returns
		// overrides the mapping's fixed one. For example, if the script leaves calendarId unset
		// and the mapping has calendarId 5, the event goes to calendar 5.
		Map<String, Object> calendarIdCalculationResult = JavaInterpreter.evalBase(getCalendarIdCalculation(), 
				serverDTO.getArguments(), Arrays.asList( "calendarId" , "relatedCalendarIds"));
		
		// если на уровне скрипта не задан calendarId, то используем результат mapping.getCalendarId()
		Integer mainCalendarId = CommonUtils.nullSub(CastUtils.getIntegerValue(calendarIdCalculationResult.get("calendarId")), 
				getCalendarId());
		List<Integer> relatedCalendarIds = CastUtils.getIntegerArray(calendarIdCalculationResult.get("relatedCalendarIds")); 
		if (mainCalendarId == null) {
			// if calendarId == null, will not create CALENDAR EVENT
			log.trace(()->"calendarId is NULL. Check CalendarEventMapping for "  + recordDTO.getEntityTypeId());
			ContextUtils.addMessage("Календарь не определен. Событие календаря не создано.", MessageType.WARNING);
			log.warn("syncRecordWithEvent: " + this);
			if (!isNewEvent) {
				log.trace(()->"Delete existing CalendarEvent.");
				DatabaseUtils.directDelete(event);
			}
			return;
		}

		DateTime startDateTime = recordDTO.getDateTime(getStartFieldName());
		DateTime endDateTime = recordDTO.getDateTime(getEndFieldName());

		// Unlike the two checks above, this one does not delete an existing event; that event
		// keeps its last synced values.
		if ((startDateTime == null) || (endDateTime == null)) {
			log.trace(()->"Start Or End Time is NULL. Return.");
			ContextUtils.addMessage("Дата начала/окончания события не определены. Событие календаря не создано.", MessageType.WARNING);
			// skip it anyway
			return;
		}
		
		// The parent id carries over from the existing event unless a parentEventIdCalculation is
		// set. In that case the script's parentEventId replaces it, even when that result is null.
		Integer parentEventId = event.getAsInteger("PARENTCALENDAREVENTID");
		if (!CommonUtils.isEmpty(getParentEventIdCalculation())) {
			parentEventId = CastUtils.getIntegerValue(
					JavaInterpreter.evalBase(getParentEventIdCalculation(), serverDTO, "parentEventId"));
		}

		event.set("calendarId", mainCalendarId);
		event.set("relatedCalendarIds", relatedCalendarIds);
		event.set("STARTTIME", startDateTime);
		event.set("ENDTIME", endDateTime);
		event.set("displayName", recordDTO.get(getTitleFieldName()));
		event.set("DAYTYPE", getDayType());
		event.set("EVENTTYPE", getEventType());
		event.set("entityTypeId", entityTypeId);
		event.set("displaysettingsid", displayId);
		event.set("workspaceId", workspaceId);
		event.set("entityId", recordDTO.getKeyValue());
		event.set("COLORCODE",getColorCode(recordDTO));
		event.set("ISDRAGNDROPON",isDragNDropOn(recordDTO));
		event.set("ISRESIZEON",isReSizeOn(recordDTO));
		event.set("PARENTCALENDAREVENTID", parentEventId);
		
		

		// The script runs after every field is set, so through "event" it sees those values and
		// can change them before the row is written.
		String toEval = getRecord2eventCalculation();
		if (!CommonUtils.isEmpty(toEval)) {
			serverDTO.set("event", event);
			JavaInterpreter.evalBase(toEval, serverDTO, null);
		}
		
		if (isNewEvent) {
			log.trace(()->"Create new CalendarEvent.");
			DatabaseUtils.directInsert(event);
		} else {
			log.trace(()->"Update existing CalendarEvent.");
			DatabaseUtils.directUpdate(event);
		}
	}

	/**
	 * Mapping is skipped when nothing was loaded, when the mapping is inactive, or when the mapped
	 * type is the calendar event entity itself.
	 */
	private boolean skipEventMapping() {
		if (isEmpty()) {
			return true;
		}
		
		if (!isActive()) {
			log.info("CalendarEventMapping is off for " + entityTypeId);
			return true;
		}
		
		if (CommonUtils.isSame(entityTypeId, EntityNameConstants.CALENDAREVENT)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Event-to-record sync. It loads the source record named by the event's entityTypeId and
	 * entityId; an event without both ids is ignored. Times are copied back only when the stored
	 * drag-and-drop flag is on, and the title is copied when it differs. The event2record script
	 * then gets the record, "event" and "oldevent". The record is saved with doUpdate only if
	 * something was marked as changed.
	 */
	public void syncEventWithRecord(EntityDTO event, EntityDTO oldevent) {
		if (skipEventMapping()) return;
		
		if (CommonUtils.isEmpty(event)) {
			log.warn("syncCalendarEventWithEntity: calendarEventDTO is NULL");
			return;
		}
		
		if (!"calendarevent".equalsIgnoreCase(event.getTableName())) {
			log.warn("syncEventWithRecord: calendarEventDTO is not an instance of CALENDAREVENT, real tableName is: " + event.getTableName());
			return;
		}
		
		Integer sourceEntityTypeId = event.getAsInteger("entityTypeId");
		Integer sourceEntityId = event.getAsInteger("entityId");
		
		if ((sourceEntityTypeId != null) && (sourceEntityId != null)) {
			EntityDescription srcEntityDescription = CacheManager.getInstance().getEntityDescription(sourceEntityTypeId);
			final EntityDTO entityDTO = QueryUtils.select().from(srcEntityDescription).whereId(sourceEntityId).getRecord();
			
			if (CommonUtils.isEmpty(entityDTO)) {
				log.warn("syncEventWithRecord: Record " + srcEntityDescription.getTableName() + " with id " + sourceEntityId  + " not found!");
				return;
			} else {
				boolean isUpdated = false;
				
				// If either the start or the end differs, both are copied, so the record always
				// takes the event's full time range.
				if (!CommonUtils.isSame(event.getDateTime("STARTTIME"), entityDTO.getDateTime(getStartFieldName())) || 
						!CommonUtils.isSame(event.getDateTime("ENDTIME"), entityDTO.getDateTime(getEndFieldName()))) {
					
					if (isDragNDropOn) {
						// если включен drag-drop, обновляем время из события на записи
						entityDTO.set(getStartFieldName(), event.getDateTime("STARTTIME"));
						entityDTO.set(getEndFieldName(), event.getDateTime("ENDTIME"));
						isUpdated = true;
					} else {
						// обновлять время по записи из события не нужно. Выводим предупреждение
						ContextUtils.addMessage("Возможность изменения сроков события из календаря заблокирована для этого события.", MessageType.WARNING);
					}
				}
				
				if (!CommonUtils.isSame(entityDTO.getAsString(getTitleFieldName()), event.getAsString("displayName"))) {
					entityDTO.set(getTitleFieldName(), event.getAsString("displayName"));
					isUpdated = true;
				}
				
				String toEval = getEvent2RecordCalculation();
				if (!CommonUtils.isEmpty(toEval)) {
					ServerDTO serverDTO = new ServerDTO(entityDTO);
					serverDTO.set("event", event);
					serverDTO.set("oldevent", oldevent);
					JavaInterpreter.evalBase(toEval, serverDTO, null);
					// A script run always counts as a change, because its edits to the record are
					// not tracked.
					isUpdated = true;
				}
				
				if (isUpdated) {
					entityDTO.doUpdate();
					log.info("syncEventWithRecord record.doUpdate()");
				}
			}
		}
	}
	
	public String getEvent2RecordCalculation() {
		return event2recordCalculation;
	}

	/**
	 * Список типов сущностей, которые можно добавить в календарь по расчетному сценарию.
	 * <li>записываем в ответ ID-типа сущности, представление ID (display), имя записи (optional)
	 */
	public static List<Map<String,Object>> getMappedEntityTypeInfo(Integer calendarId) {
		return getMappedEntityTypeInfo(new CalendarDescription(calendarId));
	}
	
	/**
	 * A set is used so that the id appears only once when the current workspace is the system
	 * workspace.
	 */
	public static Collection<Integer> getAllowedCalendarWorkspaceIds() {
		Set<Integer> workspaceIds = new HashSet<>();
		workspaceIds.add(Constants.SYSTEM_WORKSPACE_ID);
		workspaceIds.add(ContextUtils.getWorkspaceId());
		return workspaceIds;
	}
	
	/**
	 * An empty allowed list means no restriction: every shortName in CALENDAREVENTTYPE is bound
	 * instead.
	 */
	public static List<Map<String,Object>> getMappedEntityTypeInfo(CalendarDescription cDescription) {
		List<String> allowedEventTypes = cDescription.getAllowedEventTypes();
		return QueryUtils.selectSql(MAPPED_ENTITY_TYPE_QUERY)
				.bind("_ws_ids", getAllowedCalendarWorkspaceIds())
				.bind("_event_types", 
						!allowedEventTypes.isEmpty() ? allowedEventTypes :
							QueryUtils.select()
							.from(EntityNameConstants.CALENDAREVENTTYPE)
							.getStringList("shortName"))
				.getMapList();
	}
	/**
	 * The event types are resolved as in the calendar variant. Each row also gets an "access" map
	 * whose canCreate comes from the display's own entity type, so every row carries the same
	 * value.
	 */
	public static List<Map<String,Object>> getMappedEntityTypeInfo(DisplayDescription dDescription) {
		List<String> eventTypes = dDescription.getEventTypes();
		List<Map<String, Object>> events = QueryUtils.selectSql(MAPPED_ENTITY_TYPE_QUERY)
				.bind("_ws_ids", getAllowedCalendarWorkspaceIds())
				.bind("_event_types", 
						!eventTypes.isEmpty()
						? eventTypes
						:QueryUtils.select()
						.from(EntityNameConstants.CALENDAREVENTTYPE)
						.getStringList("shortName"))
				.getMapList();
		events.forEach(map -> {
			Map<String, Boolean> eventAccessParams = new LinkedHashMap<>();
			EntityAccess entityAccess = CacheManager.getInstance()
					.getEntityAccess(dDescription.getEntityTypeId());
			eventAccessParams.put("canCreate", entityAccess.canCreate());
			map.put("access", eventAccessParams);
		});
		return events;
	}

	/**
	 * Runs only when the event has neither entityTypeId nor entityId; if just one of them is set,
	 * nothing is created. The new record gets the event's times and title, then the event2record
	 * script runs with the event passed as both event and oldevent.
	 */
	public void createRecordByEvent(EntityDTO event) {
		if (event.isFieldEmpty("entityTypeId") && event.isFieldEmpty("entityId")) {
			EntityDTO entityDTO = new EntityDTO(entityTypeId);
			entityDTO.set(startFieldName, event.get("STARTTIME"));
			entityDTO.set(endFieldName, event.get("ENDTIME"));
			entityDTO.set(titleFieldName, event.getAsString("displayName"));
			if (!CommonUtils.isEmpty(getEvent2RecordCalculation())) {
				ServerDTO serverDTO = new ServerDTO(entityDTO);
				serverDTO.set("event", event);
				serverDTO.set("oldevent", event);
				JavaInterpreter.evalBase(getEvent2RecordCalculation(), serverDTO, null);
			}
			// Suppresses record-to-event sync during the insert so no duplicate event is created.
			// The flag is reset even if doInsert throws.
			ContextUtils.setSkipCalendarEventMapping(true);
			try {
				entityDTO.doInsert();
			} finally {
				ContextUtils.setSkipCalendarEventMapping(false);
			}
			// The link back is written after the insert because the record's key is only known
			// once doInsert has run. The event row is then updated directly.
			event.set("entityTypeId", entityDTO.getEntityTypeId());
			event.set("entityId", entityDTO.getKeyValue());
			DatabaseUtils.directUpdate(event);
		} else {
			log.info("createRecordByEvent: Skip record creation");
		}
	}

	@Override
	public String toString() {
		// Only the core mapping fields are included; colours, flags, workspace and the other
		// scripts are left out.
		return "CalendarEventMapping [entityTypeId=" + entityTypeId + ", ifCondition=" + ifCondition
				+ ", startFieldName=" + startFieldName + ", endFieldName=" + endFieldName + ", titleFieldName="
				+ titleFieldName + ", calendarId=" + calendarId + ", calendarIdCalculation=" + calendarIdCalculation
				+ ", record2eventCaclulation=" + record2eventCalculation + ", eventType=" + eventType + ", dayType="
				+ dayType + "]";
	}
}
