/*
 * Static helpers that enrich EntityDTO records before they are returned, mostly by setting extra
 * fields on the records in place, many of them prefixed "_$_". They attach field-format metadata
 * to complex-format fields and count hierarchy children per record with an aggregate SQL query.
 * They also build read-only calendar event lists with a lane group and access flags, fill default
 * values for Gantt and schedule-planner rows, and add session parameters to filter maps. Lookups
 * go through CacheManager, and database reads go through QueryUtils. The only state kept in the
 * class is the logger and the EVENT_ID field name.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.calendar.DayType;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayDescriptionHelper;
import ru.ip.server.rest.v2.Client2ServerConverter;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.security.SessionContextHolder;

public class EnrichmentUtils {

    private static final Log log = Log.getLogger(EnrichmentUtils.class.getName());

	/**
	 * Name of the field that every schedule row must carry; it is also removed from the grouping
	 * fields so it never becomes part of a lane name.
	 */
	private static final String EVENT_ID = "eventId";
	
	/**
	 * Only static members are used, so no instances are created.
	 */
	private EnrichmentUtils() {
	}

	/**
	 * Returns at once when the description has no complex-format fields or the list is empty;
	 * otherwise it applies the per-record overload to each record.
	 */
	public static void addComplexFieldFormatMetadataV2(EntityDescription entityDescription, List<EntityDTO> entityList) {
		List<String> complexFormatFields = entityDescription.getComplexFormatFields();
		if(CommonUtils.isEmpty(complexFormatFields) || CommonUtils.isEmpty(entityList)) {
			return;
		}
		for(EntityDTO entityDTO : entityList) {
		    addComplexFieldFormatMetadataV2(complexFormatFields, entityDTO);
	    }
	}
	
	/**
	 * Any exception, such as a failed cast or lookup, is caught: an ERROR message is added to the
	 * context and logged, and the record keeps whatever fields were already set before the
	 * failure.
	 */
	private static void setComplexFieldInformation(EntityDTO entityDTO, String complexFormatField, String fieldFormatIdOrName, Object storedValue) {
		try {
			String complexFormatValueField = EntityDescription.getComplexFieldName(complexFormatField);
			FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdOrName);
			// The value cast to the format's data type is written first; the display branch below
			// may then replace it with a string.
			entityDTO.set(complexFormatField, CastUtils.toType(storedValue, fieldFormat.getSystemDataType()));                       		
			entityDTO.set("_$_" + complexFormatValueField, RecordMetadata.getFieldFormatMetadata(fieldFormat));
			if(fieldFormat.hasDisplayValue()) {
				if(storedValue.toString().contains("$>$>$")) { 
					// Если хранимое значение содержит признак расширеннного формата значения, то значение Displayvalue
					// добавлять не нужно, т.к. оно уже добавлено ранее и хранится в поле value.
					entityDTO.set(complexFormatField, storedValue.toString());
				} else {
					// The key/display string is built from the raw stored value, not from the cast
					// one, so the key keeps the form it had on the record.
					entityDTO.set(complexFormatField,
							Server2ClientConverter.getKeyValueString(storedValue, fieldFormat.getLookupValueDisplay(storedValue)));
				}
			}     		
		} catch (Exception e) {
			ContextUtils.addMessage("Failed calculate complexField " + 
					complexFormatField + ": " + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
			log.error(String.format("Failed setComplexFieldValue (complexFormatField=%s, fieldFormatIdOrName=%s, storedValue=%s): %s",
                		complexFormatField, fieldFormatIdOrName, storedValue, ExceptionUtils.getCauseMessage(e)));
		}
	}


	/**
	 * For each complex field, EntityDescription.getComplexFieldName names a companion field that
	 * holds the format id or name. The format metadata is written under "_$_" plus that companion
	 * name.
	 */
	public static void addComplexFieldFormatMetadataV2(List<String> complexFormatFields, EntityDTO entityDTO) {
		for (String complexFormatField : complexFormatFields) {
            String complexFormatValueField = EntityDescription.getComplexFieldName(complexFormatField);
            Object storedValue = entityDTO.get(complexFormatField);
            // пропускаем поля без значения или без поля формата
            if (storedValue == null || !entityDTO.hasField(complexFormatValueField)) {
                // Fields whose value is null, and records lacking the companion field, are left
                // untouched with no metadata entry.
                continue;
            }
            String fieldFormatIdOrName = Client2ServerConverter.getStoredValue(entityDTO.getAsString(complexFormatValueField));
            if (fieldFormatIdOrName != null) {
                setComplexFieldInformation(entityDTO, complexFormatField, fieldFormatIdOrName, storedValue);
            } else {
                // When the companion resolves to null, the metadata entry is still set explicitly
                // to null, so the record carries the key with no format.
                entityDTO.set("_$_" + complexFormatValueField, null);
            }
        }
	}    

    /**
     * Marks every record as a group placeholder; the list must not be null.
     */
    public static void addGroupPlaceholder(List<EntityDTO> entityList) {
        for (EntityDTO entityDTO : entityList) {
            entityDTO.set("_$_is_group_placeholder", true);
        }
    }
	    
    /**
     * Counts, for each record, how many rows of baseQuery have that record's key in
     * hierarchyFieldName. Both names and the base query are placed into the SQL text as given.
     */
    public static void addHierarchyField(List<EntityDTO> entityList, String baseQuery, SystemDataType fieldSystemDataType, String keyFieldName,
    		String hierarchyFieldName) {
		if(CommonUtils.isEmpty(entityList)) {
        	return;
        }
    	
		List<Object> keyList = new ArrayList<>();
		for(EntityDTO entity : entityList) {
			// Keys are read as Integer, so the key field is expected to hold integer values.
			keyList.add(entity.getAsInteger(keyFieldName));
		}
		String childrenCountSql = "SELECT stbl." + hierarchyFieldName + ", COUNT(1) AS CNT FROM (" + baseQuery + ") stbl " +
		        "WHERE stbl." + SQLUtils.in(hierarchyFieldName, fieldSystemDataType, keyList) +
		        " GROUP BY stbl." + hierarchyFieldName;
		// The result map is keyed by the parent value as a string, with counts read from the "cnt"
		// column.
		Map<String, String> keyStat = QueryUtils.selectSql(childrenCountSql).getMapStrStr(hierarchyFieldName, "cnt");
		for(EntityDTO entity : entityList) {
			String rKey = entity.getAsString(keyFieldName);
			// Example: keys 5 and 7 with three rows whose parent is 5 give 3 for record 5; record
			// 7 has no map entry, so nullSub turns the null into 0.
			entity.set("_$_HIERARCHYCHILDCOUNT", CommonUtils.nullSub(CastUtils.getIntegerValue(keyStat.get(rKey)), 0));
		}
    }
    
	/**
	 * V2 validates both fields, casts the keys to the key field's data type and binds them as the
	 * p_ids list instead of inlining them. It builds one of two query shapes and appends the
	 * display filter, unless the filter is empty or exactly "1=1". It then groups by parent and
	 * writes the counts the same way as addHierarchyField.
	 */
	public static void addHierarchyFieldV2(List<EntityDTO> entityList, EntityDescription entityDescription, 
			EntityField keyEntityField, EntityField hierarchyEntityField, DisplayDataRequest request,
			DisplayDescription displayDescription) {
		
		if(CommonUtils.isEmpty(entityList)) {
			return;
		}
		if(keyEntityField == null) {
			throw new ValidationException("KeyEntityField can't be null");
		}
		if(hierarchyEntityField == null) {
			throw new ValidationException("HierarchyEntityField can't be null");
		}
		
		List<Object> keyList = new ArrayList<>();
		for(EntityDTO entity : entityList) {
			keyList.add(CastUtils.toType(entity.get(keyEntityField.getFieldName()), keyEntityField.getSystemDataType()));
		}
		
		String childrenCountSql;
		if(entityDescription.getSourceType() == SourceType.TABLE) {
			// A TABLE source is queried through the entity's left-join query, using table alias
			// index 0 for every field reference.
			String hierarchyFieldSqlWithAlias = QueryBuilderHelper.getSqlFieldNameWithTableAlias(hierarchyEntityField, 0);
			childrenCountSql = 
					"select " + hierarchyFieldSqlWithAlias + " parent_id, count(1) children_count " + 
					"\n from " + QueryBuilderHelper.createLeftJoinQuery(entityDescription, 0) + 
					"\n where " + hierarchyFieldSqlWithAlias + " in (:p_ids)";
			
			//если содержит батч фильтруем
			if(hierarchyEntityField.getSqlBatch() != 0) {
				// A non-zero batch restricts the alias that owns the hierarchy field to that
				// batch. For example, batch 2 adds "and <alias>.batch=2".
				String hierarchyFieldSqlTableAlias = QueryBuilderHelper.getTableAlias(hierarchyEntityField.getEntityTypeId(), hierarchyEntityField.getSqlBatch(), 0);
				childrenCountSql += " and " + hierarchyFieldSqlTableAlias + "." + "batch" + "=" + hierarchyEntityField.getSqlBatch();
			}
			if (Boolean.FALSE.equals(CommonUtils.isEmpty(displayDescription.getFilterQuery())) && Boolean.FALSE.equals(displayDescription.getFilterQuery().equals("1=1"))) {
				SimpleQuery query = QueryUtils.select().from(entityDescription);
				String filterQuery = DisplayDescriptionHelper.getFilterQuery(displayDescription,
						request.getSearchFields());
				// The filter goes through the query builder with alias index 0, so field names
				// become the same aliased column expressions used in the join.
				String normalizedQuery = query.getQueryBuilder().normalizeQueryFieldNames(
						filterQuery, false, true, 0);
				childrenCountSql += " and " + normalizedQuery;
			}
			childrenCountSql += " group by " + hierarchyFieldSqlWithAlias;
		} else {
			//select - как бы подзапрос.
			String baseQuery = QueryBuilderHelper.getDefaultBaseQuery(entityDescription, false);
			// Other source types wrap the default base query as subquery stbl. The filter is then
			// appended without normalization, because the outer query reads stbl's columns by
			// field name.
			childrenCountSql = 
					"SELECT stbl." + hierarchyEntityField.getFieldName() + " parent_id, COUNT(1) children_count " +
					"FROM (" + baseQuery + ") as stbl \n" +
					"WHERE stbl." + hierarchyEntityField.getFieldName() + " in (:p_ids)";
			
			if (Boolean.FALSE.equals(CommonUtils.isEmpty(displayDescription.getFilterQuery())) && Boolean.FALSE.equals(displayDescription.getFilterQuery().equals("1=1"))) {
				childrenCountSql += " and " +  DisplayDescriptionHelper.getFilterQuery(displayDescription, request.getSearchFields());
			}
			childrenCountSql += " GROUP BY stbl." + hierarchyEntityField.getFieldName();
		}
		// Search-field values are resolved into the SQL text first; only p_ids is left to bind.
		childrenCountSql = SQLUtils.resolveQueryParameters(childrenCountSql, request.getDisplaySearchFields().getSearchFieldValues());
		Map<String, String> keyStat = QueryUtils.selectSql(childrenCountSql)
				.bind("p_ids", keyList)
				.getMapStrStr("parent_id", "children_count");
		for (EntityDTO entity : entityList) {
			// The key is read as a string to match the map's string keys; a parent with no
			// children gets 0.
			String rKey = entity.getAsString(keyEntityField.getFieldName());
			entity.set("_$_HIERARCHYCHILDCOUNT", CommonUtils.nullSub(CastUtils.getIntegerValue(keyStat.get(rKey)), 0));
		}
	}

    /**
	 * Формирует список событий календаря по строкам данных с указанием группы (дорожки) каждого события.
	 *
	 * @param schEvents строки данных календаря
	 * @param groupFieldNames поле(я) для группировки дорожек календаря
	 * @return события календаря только для чтения с заполненной группой и признаками доступа
	 */
	public static List<EntityDTO> enrichScheduleDataSet(List<EntityDTO> schEvents, Collection<String> groupFieldNames) {

		final String SCHEDULE_EVENT_GROUP = CommonUtils.toSystemCase("SCHEDULE_GROUP_LIST");
		// This removes the system-case event id from the caller's collection, so the collection
		// must be modifiable and stays changed afterwards.
		groupFieldNames.remove(CommonUtils.toSystemCase(EVENT_ID));
		List<String> sortedGroupFieldNames = new ArrayList<>(groupFieldNames);
		// Sorting makes the lane name independent of the collection's iteration order. For
		// example, fields {room, day} always give the day value, then the room value.
		Collections.sort(sortedGroupFieldNames);

		List<EntityDTO> newEvents = new ArrayList<>();
		Map<Integer, String> evIdGroupMap = new HashMap<>();
		// An empty input returns an empty list before the eventId check, so the check only runs on
		// non-empty data.
		if (CommonUtils.isEmpty(schEvents)){
			return newEvents;
		}
		// Only the first row is checked for the eventId field.
		if (!schEvents.get(0).hasField(EVENT_ID)) {
			throw new IllegalArgumentException("Обязательное поле " + EVENT_ID + " не найдено " +
					"списке полей события календаря: " + schEvents.get(0).getFieldNames() +
					". Проверьте запрос для получения данных.");
		}

		//выборка событий
		for(EntityDTO schEvent : schEvents) {
			String groupName = getScheduleEventGroupName(schEvent, sortedGroupFieldNames);
			Integer eventId = schEvent.getAsInteger(EVENT_ID);
			if(eventId != null) {
				// Используем Map для исключения дублирующихся идентификаторов событий
				evIdGroupMap.put(eventId, groupName);
				continue;
			}
			else{
				// строка без события календаря - создаём пустое событие только для чтения
				EntityDTO noEvent = new EntityDTO(EntityNameConstants.CALENDAREVENT);
				noEvent.setReadOnly();
				noEvent.set(SCHEDULE_EVENT_GROUP, groupName);
				newEvents.add(noEvent);
			}
		}

		if(!MapUtils.isEmpty(evIdGroupMap)){
			// Events are loaded in one query by id with the default display query; ids that match
			// no event produce no output. Placeholder events come first in the result, followed by
			// loaded events in query order.
			List<EntityDTO> eventList = QueryUtils.select().from(EntityNameConstants.CALENDAREVENT)
					.whereIds(evIdGroupMap.keySet())
					.getRecordList(QueryType.DEFAULT_DISPLAY);
			for (EntityDTO event : eventList) {
				// The loaded event's own CALENDAREVENTID is used to look up the lane group
				// collected above.
				Integer eventId = event.getAsInteger("CALENDAREVENTID");
				event.setReadOnly();
				event.set(SCHEDULE_EVENT_GROUP, evIdGroupMap.get(eventId));
				newEvents.add(event);
			}
		}

		newEvents.forEach(newEvent -> {
			boolean canCreate = false;

			//доступы
			if(!CommonUtils.isEmpty(newEvent.get("entitytypeid"))){
				// The first part of entitytypeid, split on DISPLAY_SPLIT_CHAR, is parsed as the
				// entity type id. The create permission of that type then decides both the update
				// and delete flags.
				EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(CastUtils.getIntegerValue(newEvent.getAsString("entitytypeid").split(Constants.DISPLAY_SPLIT_CHAR)[0]));
				canCreate = entityAccess.canCreate();
			}
			//признаки
			newEvent.set("canUpdate", canCreate);
			newEvent.set("canDelete", canCreate);
			// Null drag-and-drop and resize flags become false; values that are already set are
			// kept.
			newEvent.set("isdragndropon", CommonUtils.nullSub(newEvent.getAsBoolean("isdragndropon"), false));
			newEvent.set("isresizeon", CommonUtils.nullSub(newEvent.getAsBoolean("isresizeon"), false));
		});

		return newEvents;
	}

    /***
     * Проставление недостающих параметров для диаграммы Ганта. <br> 
     * Параметры: _$_entity_type_id (по полю detailsdisplay)
     *           daytype (если не задан, то рабочий день)
     *            predecessorlags (если не задан и задан predecessors, то определяется размер последоваетльности по predecessors - '0;0;0;0')  
     *            canEditLevel (если не задан, то из DisplayDescription)
     * @param itemList - список записей диаграммы
     * @param ganttDisplayDescription - DisplayDescription 
     ***/
	public static void enrichGanttDataSetV2(List<EntityDTO> itemList, DisplayDescription ganttDisplayDescription) {
      
        // Each field name comes from the display description, and an empty name turns off that
        // default. Existing non-empty values are never overwritten, except for the entity type id.
        String entityTypeIdField = "_$_entity_type_id";  
        String displayNameField = ganttDisplayDescription.getDetailsDisplayIdField();
        String dayTypeField = ganttDisplayDescription.getDayTypeField();
        String predecessorsField = ganttDisplayDescription.getPredecessorsField(); 
        String predecessorLagsField = ganttDisplayDescription.getPredecessorLagsField();
        String canEditLevelField = ganttDisplayDescription.getCanEditLevelField();
        itemList.forEach(item -> {
            if(!CommonUtils.isEmpty(displayNameField) && !item.isFieldEmpty(displayNameField)) {
                // The detail display is resolved from the item's value by id or name, and its
                // entity type id is stored on the item.
                DisplayDescription itemDisplayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(item.getAsString(displayNameField));
                item.set(entityTypeIdField, itemDisplayDescription.getEntityTypeId());
            }
            if(!CommonUtils.isEmpty(dayTypeField) && item.isFieldEmpty(dayTypeField)) {
                item.set(dayTypeField, DayType.WORKING.getName());
            }
            if(!CommonUtils.isEmpty(predecessorLagsField) && item.isFieldEmpty(predecessorLagsField) && !item.isFieldEmpty(predecessorsField)) {
                // One "0" is written per predecessor. For example, predecessors "12;15;20" split
                // into three parts and give lags "0;0;0".
                int size = CommonUtils.size(item.getAsString(predecessorsField).split(";"));
                String [] lagArray = new String [size];
                Arrays.fill(lagArray, "0");
                item.set(predecessorLagsField, CommonUtils.join(lagArray,";"));         
            }
            if(!CommonUtils.isEmpty(canEditLevelField) && item.isFieldEmpty(canEditLevelField)) {
                item.set(canEditLevelField, ganttDisplayDescription.getGanttCanEditLevel());     
            }            
        });
    }

	/***
     * Проставление недостающих параметров для планировщика расписаний. <br>
     * Параметры: _$_entity_type_id (по полю detailsdisplay)
     *           daytype (если не задан, то рабочий день)
     * @param itemList - список записей диаграммы
     * @param ganttDisplayDescription - DisplayDescription 
     ***/
	public static void enrichSchedulePlannerData(List<EntityDTO> itemList, DisplayDescription ganttDisplayDescription) {

		// Fills the same two defaults as the Gantt method: the entity type id from the details
		// display, and the working day type when the day type is empty.
		String entityTypeIdField = "_$_entity_type_id";  
        String displayNameField = ganttDisplayDescription.getDetailsDisplayIdField();
        String dayTypeField = ganttDisplayDescription.getDayTypeField();
       
        itemList.forEach(item -> {
            if(!CommonUtils.isEmpty(displayNameField) && !item.isFieldEmpty(displayNameField)) {
                DisplayDescription itemDisplayDescription = CacheManager.getInstance().getDisplayDescriptionByIdOrName(item.getAsString(displayNameField));
                item.set(entityTypeIdField, itemDisplayDescription.getEntityTypeId());
            }
            if(!CommonUtils.isEmpty(dayTypeField) && item.isFieldEmpty(dayTypeField)) {
                item.set(dayTypeField, DayType.WORKING.getName());
            }          
        });
    
	}
    
    /***
     * Добавление в map системных параметров: идентификатора текущего пользователя и рабочего пространства.
     * @param paramMap - фильтр с параметрами в виде пар ключ значение (может быть null)
     * @return обновленный paramMap map с системными параметрами
     ***/
    public static Map<String, Object> enrichFilterMapWithSystemParameters(Map<String, Object> paramMap) {
        // A null map is replaced by a new HashMap, so callers must use the returned map. A
        // non-null map is changed in place, and existing user or workspace keys are overwritten.
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }      
        paramMap.put(CommonUtils.toSystemCase("currentUserId"), SessionContextHolder.getUserId());
        paramMap.put(CommonUtils.toSystemCase("workspaceId"), SessionContextHolder.getWorkspaceId());
        return paramMap;
    }

    /**
     * Joins the string values of the given fields with ';' in the collection's iteration order.
     * Commons-lang renders null values as empty strings, so room "A" with day null gives "A;".
     */
    public static String getScheduleEventGroupName(EntityDTO schEvent, final Collection<String> groupFieldNames) {
	    List<String> groups = new ArrayList<>();
        for(String gFieldName : groupFieldNames) {
            groups.add(schEvent.getAsString(gFieldName));
        }
        return StringUtils.join(groups, ';');
    }    
}
